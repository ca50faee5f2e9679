// Stand-in for the Cosmic platform's query service (kd.bos.servicehelper.QueryServiceHelper): flat rows over H2.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new MainEntityType(entityName));
        rows.addAll(Orm.query(entityName, selectFields, filters, null, 0, -1));
        return rows;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.query(entityName, "id", filters, null, 0, 1).isEmpty();
    }

    /**
     * algoKey is ignored in this stub; the platform uses it to name the returned DataSet.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return new Orm.RowSet(Orm.query(entityName, selectFields, filters, orderBy, 0, -1));
    }
}
