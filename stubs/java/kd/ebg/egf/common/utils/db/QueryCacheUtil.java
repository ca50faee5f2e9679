// Replaces the EBG framework's QueryCacheUtil (kd.ebg.egf.common.utils.db): single-row queries. It reads the
// database on every call, since its callers compare the stored value with one about to be saved.
package kd.ebg.egf.common.utils.db;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class QueryCacheUtil {

    private QueryCacheUtil() {
    }

    /** The first row matching the filters, or null. */
    public static DynamicObject getSingleDynamicObject(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, filters);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }
}
