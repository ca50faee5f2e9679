/*
 * Reads bank account records of entity aqap_bank_acnt through the platform's query and load
 * helpers. It looks accounts up by id, account number, bank login number or the number of the
 * account's group. Each method builds its own filters and returns a single field, an existence
 * flag, one loaded object or an array. No state is kept between calls.
 */
package kd.ebg.receipt.formplugin.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.annotation.Component;

@Component
public class EbcBankAcntRepository {

    private static final String ENTITY_NAME = "aqap_bank_acnt";

    public String getBankVersionByAcntID(Long bankAcntid) {
        String selectField  = "group.number";
        // query returns plain rows; get(0) throws IndexOutOfBoundsException when no account has
        // this id.
        DynamicObjectCollection datas = QueryServiceHelper.query(ENTITY_NAME, selectField, new QFilter[]{new QFilter("id", "=", bankAcntid)});

        // The row's key is the selected field path itself, group.number.
        return (String) datas.get(0).get(selectField);
    }

    public boolean exitsAcntByBankLogin(String bankLogin) {
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{new QFilter("bank_login.number", "=", bankLogin)});
    }

    public DynamicObject getAcntByID(Long ID) {
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "number, currency.number, group.bank_name", new QFilter[]{new QFilter("id", "=", ID)});
    }

    public DynamicObject getAcntByAccno(String accno) {
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "number, group, bank_login, status, enable, custom_id, has_receipt", new QFilter[]{new QFilter("number", "=", accno)});
    }

    /**
     * Same lookup as getAcntByAccno, with one more filter: enable must be "1", so a disabled
     * account is not found.
     */
    public DynamicObject getAcntByEnableAccno(String accno) {
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "number, group, bank_login, status, enable, custom_id, has_receipt", new QFilter[]{new QFilter("number", "=", accno), new QFilter("enable", "=", "1")});
    }

    /**
     * The flags are stored as strings: true filters has_receipt on "1" and false on "0". Only
     * enabled accounts are returned.
     */
    public DynamicObject[] selectByBankVersionAndHasReceipt (String bankVersion, boolean hasReceipt){
        return BusinessDataServiceHelper.load(ENTITY_NAME, "number, group, bank_login", new QFilter[]{
                new QFilter("group.number", "=", bankVersion),
                new QFilter("has_receipt", "=", hasReceipt?"1":"0"),
                new QFilter("enable", "=", "1")
        });
    }

    /**
     * Same as the method above, but matched on the bank login's number instead of the group's
     * number.
     */
    public DynamicObject[] selectByBankLoginAndHasReceipt (String bankLogin, boolean hasReceipt){
        return BusinessDataServiceHelper.load(ENTITY_NAME, "number, group, bank_login", new QFilter[]{
                new QFilter("bank_login.number", "=", bankLogin),
                new QFilter("has_receipt", "=", hasReceipt?"1":"0"),
                new QFilter("enable", "=", "1")
        });
    }
}
