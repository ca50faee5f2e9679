// Stand-in for the Cosmic platform's business data service (kd.bos.servicehelper.BusinessDataServiceHelper):
// loads whole objects (reference fields as objects) from H2.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Orm.load(entityName, selectProperties, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        // The key goes through Long.valueOf here, so only numeric keys load; the platform also
        // loads entities whose primary key is a string.
        return loadSingle(entityName, null, new QFilter("id", "=", Long.valueOf(pk.toString())).toArray());
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, selectProperties, filters, orderBy, 0, -1).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return Orm.load(entityName, selectProperties, filters, orderBy, pageIndex * pageSize, pageSize)
                .toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
        obj.getValues().put("id", 0L);
        return obj;
    }
}
