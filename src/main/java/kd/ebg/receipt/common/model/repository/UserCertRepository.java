/*
 * Stores and reads certificate rows uploaded for a bank login, keyed by bank login and customer
 * id, through the platform's business data and save helpers. Insert and update share one
 * field-filling routine, so both write the same columns. They differ only in that insert creates a
 * new row and runs the save operation, while update writes back a row the caller already holds.
 */
package kd.ebg.receipt.common.model.repository;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Component;

/**
 * 前置机上传的证书（aqap_bank_login_cert），内容为加密后的文本；全局业务参数使用前置机与银行版本 "business_eves"
 */
@Component
public class UserCertRepository {
    static final String ENTITY = "aqap_bank_login_cert";
    static final String FIELDS = "id, bank_config_id, name, bank_version, bank_login, custom_id, content, file_name";

    /**
     * A row is returned only when both filters match, and it carries only the columns named in
     * FIELDS.
     */
    public DynamicObject[] getBankLoginCerDatas(String bankLoginId, String customId) {
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{
                new QFilter("bank_login", "=", bankLoginId), new QFilter("custom_id", "=", customId)});
    }

    public OperationResult addBankLoginCert(String configId, String configName, String bankVersion, String bankLogin,
                                            String customId, String encryptedContent, String fileName) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        fill(row, configId, configName, bankVersion, bankLogin, customId, encryptedContent, fileName);
        // The save operation's result goes back to the caller, who decides how to act on it.
        return SaveServiceHelper.saveOperate(ENTITY, new DynamicObject[]{row}, OperateOption.create());
    }

    /**
     * 未重新上传（内容为空）时保留原证书内容
     */
    public void updateBankLoginCert(DynamicObject row, String configId, String configName, String bankVersion,
                                    String bankLogin, String customId, String encryptedContent, String fileName) {
        fill(row, configId, configName, bankVersion, bankLogin, customId, encryptedContent, fileName);
        // The row is expected to come from an earlier load, such as getBankLoginCerDatas, so it
        // already carries its id.
        SaveServiceHelper.update(row);
    }

    private void fill(DynamicObject row, String configId, String configName, String bankVersion, String bankLogin,
                      String customId, String encryptedContent, String fileName) {
        row.set("bank_config_id", configId);
        row.set("name", configName);
        row.set("bank_version", bankVersion);
        row.set("bank_login", bankLogin);
        row.set("custom_id", customId);
        // Only null is skipped, so an empty string still overwrites the stored content; on insert
        // a null leaves the column at its new-row value.
        if (encryptedContent != null) {
            row.set("content", encryptedContent);
        }
        row.set("file_name", fileName);
    }
}
