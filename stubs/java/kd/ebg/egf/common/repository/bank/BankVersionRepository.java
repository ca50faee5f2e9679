// Replaces the EBG framework's BankVersionRepository (kd.ebg.egf.common.repository.bank): reads bank versions (aqap_bank).
package kd.ebg.egf.common.repository.bank;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BankVersionRepository {

    static final String ENTITY = "aqap_bank";
    static final String FIELDS = "id, number, name, status, enable";

    private static final BankVersionRepository INSTANCE = new BankVersionRepository();

    public static BankVersionRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject loadDynamicObjectByID(Long id) {
        if (id == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "=", id)});
    }

    /** The enabled bank versions, in their sort order. */
    public DynamicObject[] loadEnableDynamicObjects() {
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{new QFilter("enable", "=", "1")},
                "sort_num asc, number asc");
    }
}
