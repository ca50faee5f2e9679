// Stand-in for the Cosmic platform's save service (kd.bos.servicehelper.operation.SaveServiceHelper): new objects
// (id 0) are inserted with a new id, loaded ones updated in the fields set since loading; modifytime is kept.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Orm.save(obj.getDataEntityType().getName(), obj);
        }
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            Orm.save(type.getName(), (DynamicObject) obj);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        for (DynamicObject obj : dataEntities) {
            Orm.save(entityName, obj);
        }
        return new OperationResult();
    }
}
