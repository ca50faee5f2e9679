/*
 * Names the groups of receipt global parameters and maps a group name either to its owning object
 * type or to a localized description.
 */
package kd.ebg.receipt.common.framework.properties;

import kd.bos.dataentity.resource.ResManager;

/**
 * 回单全局业务参数的分组；配置项的 type 为分组名，未分组（null）的为回单基础参数
 */
public enum BusinessPropertyConfigType {
    RECEIPT_UPLOAD_PARAM("receipt_upload_param", "回单上传参数", "BusinessPropertyConfigType_0"),
    RECEIPT_DOWNLOAD_PARAM("receipt_download_param", "回单下载参数", "BusinessPropertyConfigType_1"),
    RECEIPT_ALERT_PARAM("receipt_alert_param", "回单预警参数", "BusinessPropertyConfigType_2");

    private final String name;
    private final String desc;
    private final String resourceId;

    BusinessPropertyConfigType(String name, String desc, String resourceId) {
        this.name = name;
        this.desc = desc;
        this.resourceId = resourceId;
    }

    public String getName() {
        return name;
    }

    /**
     * 回单的分组（含未分组）返回 "receipt"，其他返回null
     */
    public static String getTypeByName(String name) {
        // A null name stands for the ungrouped base parameters, which still belong to receipt.
        if (name == null) {
            return "receipt";
        }
        for (BusinessPropertyConfigType value : values()) {
            if (value.name.equals(name)) {
                return "receipt";
            }
        }
        // Unknown non-null names give null, marking the item as not a receipt parameter.
        return null;
    }

    public static String getDescByName(String name) {
        for (BusinessPropertyConfigType value : values()) {
            if (value.name.equals(name)) {
                // Loads the localized text by resource id from ebg-receipt-common, with desc as
                // the default text.
                return ResManager.loadKDString(value.desc, value.resourceId, "ebg-receipt-common");
            }
        }
        // An unmatched name is returned unchanged; a null name matches no constant and comes back
        // as null.
        return name;
    }
}
