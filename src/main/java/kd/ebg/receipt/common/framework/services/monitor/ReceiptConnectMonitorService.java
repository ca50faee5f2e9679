/*
 * Upserts a bank login's connect monitor record for the request tenant. It loads the record by
 * login and tenant and creates an enabled one if none exists, then refreshes the bank version and
 * retrieval way and saves it.
 */
package kd.ebg.receipt.common.framework.services.monitor;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Service;

/**
 * 回单连接监控记录（receipt_connect_monitor），每个前置机一条
 */
@Service
public class ReceiptConnectMonitorService {
    private static final String ENTITY = "receipt_connect_monitor";

    /**
     * 新建或更新前置机的监控记录，回单获取方式取自前置机保存的配置
     */
    public void insertMonitorRecordByBankVersionAndBankLogin(String bankVersion, String bankLogin) {
        String customId = RequestContext.get().getTenantId();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(ENTITY,
                "id, bank_version, bank_login, receipt_achieve_way, enable, custom_id", new QFilter[]{
                        new QFilter("bank_login", "=", bankLogin), new QFilter("custom_id", "=", customId)});
        // enable is set to "1" only on creation, so an existing record keeps its enable state.
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("bank_login", bankLogin);
            record.set("custom_id", customId);
            record.set("enable", "1");
        }
        // Reads receipt_achieve_way from the login's receipt config; a missing row stores null,
        // which ReceiptPushWayEnum.getEnumByDesc resolves to BANK_LOGIN.
        DynamicObject way = QueryServiceHelper.query("aqap_bank_login_config", "bank_config_value", new QFilter[]{
                new QFilter("number", "=", bankLogin), new QFilter("config_type", "=", "receipt"),
                new QFilter("bank_config_id", "=", "receipt_achieve_way")}).stream().findFirst().orElse(null);
        record.set("bank_version", bankVersion);
        record.set("receipt_achieve_way", way == null ? null : way.getString("bank_config_value"));
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
