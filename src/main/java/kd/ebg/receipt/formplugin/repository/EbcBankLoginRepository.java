/*
 * Queries bank login records of entity aqap_bank_login. It derives a bank version from a login's
 * number and checks whether logins exist for a given version or login number.
 */
package kd.ebg.receipt.formplugin.repository;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.annotation.Component;

@Component
public class EbcBankLoginRepository {

    private static final String ENTITY_NAME = "aqap_bank_login";

    public EbcBankLoginRepository() {
    }

    public String getBankVersionByBankLoginID(Long bankLoginID) {
        String bankLoginKey  = "number";
        DynamicObjectCollection datas = QueryServiceHelper.query(ENTITY_NAME, bankLoginKey,
                new QFilter[]{new QFilter("id", "=", bankLoginID)});
        // get(0) throws IndexOutOfBoundsException when no login has this id.
        String bankLogin = (String) datas.get(0).get(bankLoginKey);
        // The version is everything before the last hyphen. For example "AB-C-1" gives "AB-C". A
        // number with no hyphen makes lastIndexOf return -1, and substring then throws.
        int index = bankLogin.lastIndexOf("-");
        return bankLogin.substring(0, index);
    }

    public boolean exitsBankLoginByBankVersion(String bankVersion) {
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("group.number", "=", bankVersion)});
    }

    public boolean exitsBankLogin(String bankLoginID) {
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("number", "=", bankLoginID)});
    }
}
