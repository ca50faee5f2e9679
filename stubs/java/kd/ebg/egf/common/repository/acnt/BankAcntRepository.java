// Replaces the EBG framework's BankAcntRepository (kd.ebg.egf.common.repository.acnt): reads bank accounts (aqap_bank_acnt).
package kd.ebg.egf.common.repository.acnt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BankAcntRepository {

    static final String ENTITY = "aqap_bank_acnt";
    static final String FIELDS = "id, number, name, group, bank_login, currency, status, enable, custom_id, has_receipt";

    private static final BankAcntRepository INSTANCE = new BankAcntRepository();

    public static BankAcntRepository getInstance() {
        return INSTANCE;
    }

    /** The account, with its bank version (group) and bank login; null when absent. */
    public DynamicObject findById(Long id) {
        if (id == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "=", id)});
    }

    public DynamicObject findDataByAccNoAndCustomId(String accNo, String customId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS,
                new QFilter[]{new QFilter("number", "=", accNo), new QFilter("custom_id", "=", customId)});
    }
}
