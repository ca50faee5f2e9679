/*
 * Chooses the task class for a request from its type name and passes the request to the new task.
 */
package kd.ebg.receipt.business.receipt.framework;

import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.impl.task.BatchDownLoadTask;
import kd.ebg.receipt.business.receipt.impl.task.DownLoadTask;
import kd.ebg.receipt.business.receipt.impl.task.IntegrityTask;
import kd.ebg.receipt.business.receipt.impl.task.MatchTask;

/**
 * 按请求的处理器类型创建任务。
 */
public final class TaskFactory {

    private TaskFactory() {
    }

    public static TaskActuator getTask(ReceiptHandlerRequest request) {
        // An unknown or null type throws IllegalArgumentException inside getByName, before the
        // switch runs.
        switch (HandlerType.getByName(request.getType())) {
            case BATCH_DOWNLOAD:
                return new BatchDownLoadTask(request);
            case INTEGRITY:
                return new IntegrityTask(request);
            case MATCH:
                return new MatchTask(request);
            // DOWNLOAD reaches this default branch, which builds a single-day DownLoadTask.
            default:
                return new DownLoadTask(request);
        }
    }
}
