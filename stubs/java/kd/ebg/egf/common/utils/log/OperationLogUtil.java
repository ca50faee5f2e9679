// Replaces the EBG framework's OperationLogUtil (kd.ebg.egf.common.utils.log): writes operation-log rows
// (entity aqap_operation_log; its modifytime is the time of the operation).
package kd.ebg.egf.common.utils.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class OperationLogUtil {

    private OperationLogUtil() {
    }

    public static void recordInvoke(String message, String bizType, String entityId, String opName) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("aqap_operation_log");
        log.set("message", message);
        log.set("biz_type", bizType);
        log.set("entity_id", entityId);
        log.set("op_name", opName);
        log.set("custom_id", RequestContext.get().getTenantId());
        log.set("user_id", String.valueOf(RequestContext.get().getCurrUserId()));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
