/*
 * Builds, in a static block, the definition of the receipt upload-way parameter: a select input in
 * the receipt_upload_param group, offering two source values with attachment as the default.
 */
package kd.ebg.receipt.common.framework.properties;

import java.util.Arrays;
import java.util.Collections;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.receipt.formplugin.pojo.bizinfo.PropertyConfigItemInfo;

/**
 * 回单全局业务参数的静态定义
 */
public class BusinessPropertyConfig {

    /**
     * 回单附件上传方式：attachment 上传为交易明细的附件，open_api 通过苍穹开放平台上传
     */
    public static final PropertyConfigItemInfo receiptFileUploadWay = new PropertyConfigItemInfo();

    static {
        receiptFileUploadWay.setKey("receipt_file_upload_way");
        receiptFileUploadWay.setName("回单附件上传方式");
        receiptFileUploadWay.setType(BusinessPropertyConfigType.RECEIPT_UPLOAD_PARAM.getName());
        receiptFileUploadWay.setInputType("select");
        receiptFileUploadWay.setSourceValues(Arrays.asList("attachment", "open_api"));
        // The default carries the resource key BusinessPropertyConfig_0 of ebg-receipt-common
        // together with its value attachment.
        receiptFileUploadWay.setMlDefaultValues(Collections.singletonList(
                new MultiLangEnumBridge("attachment", "BusinessPropertyConfig_0", "ebg-receipt-common")));
    }
}
