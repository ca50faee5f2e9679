/*
 * Works on bank version records of entity aqap_bank. It disables one version found by its number
 * and reads a version's number found by its id.
 */
package kd.ebg.receipt.formplugin.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Component;

@Component
public class EbcBankVersionRepository {

    private static final String ENTITY_NAME = "aqap_bank";

    public EbcBankVersionRepository() {
    }

    public void disableByBankVersion(String bankVersion) {
        // loadSingle gives null when no record has this number, and the set call on the next line
        // would then throw.
        DynamicObject bankVersionData = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id, number, name, status, enable", new QFilter("number", "=", bankVersion).toArray());
        // enable is stored as the string "0" or "1", the same form the account queries filter on.
        bankVersionData.set("enable", "0");
        SaveServiceHelper.save(bankVersionData.getDataEntityType(), new DynamicObject[]{bankVersionData});
    }

    public String getBankVersionByID(String id) {
        DynamicObjectCollection datas = QueryServiceHelper.query(ENTITY_NAME, "number", new QFilter[]{new QFilter("id", "=", id)});
        // get(0) throws IndexOutOfBoundsException when no version has this id.
        return (String) datas.get(0).get("number");
    }
}
