// Stand-in for the Cosmic platform's delete service (kd.bos.servicehelper.operation.DeleteServiceHelper).
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }
}
