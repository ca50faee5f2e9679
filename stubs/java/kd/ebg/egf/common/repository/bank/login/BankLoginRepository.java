// Replaces the EBG framework's BankLoginRepository (kd.ebg.egf.common.repository.bank.login): reads bank logins
// (front machines, aqap_bank_login) by tenant and login number.
package kd.ebg.egf.common.repository.bank.login;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.egf.common.model.bank.login.BankLoginKey;

public class BankLoginRepository {

    private static final BankLoginRepository INSTANCE = new BankLoginRepository();

    public static BankLoginRepository getInstance() {
        return INSTANCE;
    }

    /** The bank login of the key, its enable flag as "true"/"false"; null when it no longer exists. */
    public BankLogin findEnableBankLogin(BankLoginKey key) {
        DynamicObject row = findDynamicByIdAndCustomId(key);
        if (row == null) {
            return null;
        }
        BankLogin login = new BankLogin();
        login.setBankVersionId(row.getString("group.number"));
        login.setEnable(String.valueOf("1".equals(row.getString("enable"))));
        return login;
    }

    public DynamicObject findDynamicByIdAndCustomId(BankLoginKey key) {
        return BusinessDataServiceHelper.loadSingle("aqap_bank_login", "id, number, name, group, enable, custom_id, config_type",
                new QFilter[]{new QFilter("number", "=", key.getBankLoginId()), new QFilter("custom_id", "=", key.getCustomId())});
    }
}
