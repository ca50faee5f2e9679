/*
 * Builds readable operation-log messages for configuration changes by comparing a proposed value
 * with the stored one, then records them. The bank-login builder looks up the cached row by login
 * number and config key. The receipt builder looks up the cached property under a fixed business
 * object. Each builder returns an empty string when the values match ignoring case, an update
 * message with old and new values when they differ, or an add message when no row exists. Messages
 * collected into a list can be passed to saveLogByList, which records each non-empty one under the
 * receipt module.
 */
package kd.ebg.receipt.formplugin.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.ebg.egf.common.utils.db.QueryCacheUtil;
import kd.ebg.egf.common.utils.log.OperationLogUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.service.info.InfoService;

public class OperateLogUtils {
    public String bankLoginOperateLog(String name, String key, String newValue, String bankVersionId, String bankLoginId) {
        InfoService infoService = SpringContextUtil.getBean(InfoService.class);
        String message = "";
        QFilter filter = QFilter.of("number=?", bankLoginId);
        filter.and(new QFilter("bank_config_id", "=", key));
        DynamicObject object = QueryCacheUtil.getSingleDynamicObject("aqap_bank_login_config", "bank_config_value", filter.toArray());
        // The new value is translated before the null check, so the add message also shows the
        // translated form rather than the raw value.
        newValue = infoService.getBankLoginConfigSourceName(bankVersionId, key, newValue);
        if (object != null) {
            String value = object.getString("bank_config_value");
            // The stored value goes through the same translation, so both sides are compared and
            // shown in one form.
            value = infoService.getBankLoginConfigSourceName(bankVersionId, key, value);
            // The comparison ignores case, so stored "true" and new "TRUE" yield no message and
            // the method returns "".
            if (!StringUtils.equalsIgnoreCase(newValue, value)) {
                message = String.format(ResManager.loadKDString("%1$s更新配置项，%2$s：[%3$s] -> [%4$s]。", "OperateLogUtils_2", "ebg-receipt-formplugin"), bankLoginId, name, value, newValue);
            }
        } else {
            message = String.format(ResManager.loadKDString("%1$s新增配置项，%2$s：[%3$s]。", "OperateLogUtils_1", "ebg-receipt-formplugin"), bankLoginId, name, newValue);
        }
        return message;
    }

    public String receiptBusinessConfigOperateLog(String name, String key, String newValue) {
        String objectName = "receipt";
        String message = "";
        // The key is matched only within object_id common_business and object_name receipt, so the
        // same attr_key under other objects is ignored.
        DynamicObject object = QueryCacheUtil.getSingleDynamicObject("aqap_object_properties", "attr_value",
                new QFilter[]{new QFilter("object_id", "=", "common_business"), new QFilter("object_name", "=", objectName),
                        new QFilter("attr_key", "=", key)});
        if (object != null) {
            String value = object.getString("attr_value");
            // No translation happens here, unlike the bank-login path, so raw stored and new
            // values are compared and printed.
            if (!StringUtils.equalsIgnoreCase(newValue, value)) {
                message = String.format(ResManager.loadKDString("更新回单参数-配置项，%1$s：[%2$s] -> [%3$s]。", "OperateLogUtils_3", "ebg-receipt-formplugin"), name, value, newValue);
            }
        } else {
            message = String.format(ResManager.loadKDString("新增回单参数-配置项，%1$s：[%2$s]。", "OperateLogUtils_4", "ebg-receipt-formplugin"), name, newValue);
        }
        return message;
    }

    /**
     * Empty messages, such as the "" returned for unchanged values, are skipped. A null list
     * throws when iterated.
     */
    public void saveLogByList(List<String> logList, String entityId, String opName) {
        for (String message : logList)
            if (StringUtils.isNotEmpty(message)) {
                OperationLogUtil.recordInvoke(message, "receipt", entityId, opName);
            }
    }
}
