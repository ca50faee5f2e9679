/*
 * Provides the claim, status check, thread context and failure record shared by each receipt task
 * step; a subclass supplies only isAcceptStatus and process. State lives in three places: a cache
 * key made by lockKey, the task row of receipt_download_task, and the thread's EBContext, which is
 * swapped for one built from the request while the step runs. A failure in process is written to
 * the task row as failed before it propagates, and run logs it and swallows it, so callers of run
 * learn of problems only through the row and the log. The static helpers are also used by
 * BatchDownLoadTask to claim and fail other tasks with the same key.
 */
package kd.ebg.receipt.business.receipt.framework;

import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.framework.frame.EBGLogger;

/**
 * 回单任务的一个处理步骤。run() 依次执行 preTask()（占用任务并确认其状态，同一任务不会并行处理）、
 * subProcess()，最后 afterTask() 释放任务；同步调用方先 match() 再按同样顺序调用这些方法。
 */
public abstract class TaskActuator implements Runnable {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(TaskActuator.class);

    protected static final String TASK_ENTITY = "receipt_download_task";

    /**
     * The claim key is written with an expiry of 60 * 60 = 3600 seconds, one hour.
     */
    private static final int LOCK_SECONDS = 60 * 60;

    protected final ReceiptHandlerRequest request;

    /**
     * True only after this instance's own lock call succeeded, so releaseLock never deletes a key
     * that another run put in place.
     */
    private boolean claimed;

    /**
     * The context on the thread before preTask replaced it; when there was none it stays null and
     * afterTask destroys the context instead.
     */
    private EBContext outerContext;

    protected TaskActuator(ReceiptHandlerRequest request) {
        this.request = request;
    }

    /**
     * 任务处于该状态时由本步骤处理。
     */
    protected abstract boolean isAcceptStatus(int status);

    /**
     * 本步骤的处理。
     */
    protected abstract void process() throws Exception;

    /**
     * Reads the task row afresh on every call; a missing row gives false, as does a status the
     * step does not accept.
     */
    public boolean match() {
        DynamicObject task = loadTask(request.getTaskId());
        return task != null && isAcceptStatus(task.getInt("status"));
    }

    /**
     * Returns false without a claim when the key is already taken, and gives its own claim back
     * when the status check fails, so a false result leaves nothing for afterTask to undo.
     */
    public boolean preTask() {
        claimed = lock(request.getTaskId());
        if (!claimed) {
            return false;
        }
        // 占用后再看一次状态：等待期间任务可能已被另一次处理推进
        if (!match()) {
            releaseLock();
            return false;
        }
        // Saved before the request's customer, bank version and login become the thread's context,
        // so afterTask can put it back.
        outerContext = EBContext.getContext();
        EBContext.setContext(EBContext.builder()
                .customID(request.getCustomId())
                .bankVersionID(request.getBankVersion())
                .bankLoginID(request.getBankLoginId())
                .build());
        return true;
    }

    public void subProcess() throws Exception {
        try {
            process();
        } catch (Exception e) {
            // The failure is stored on the task row and the same exception rethrown, so run logs
            // it and a synchronous caller receives it.
            failTask(request.getTaskId(), e);
            throw e;
        }
    }

    /**
     * Undoes what a successful preTask set up: the claim is dropped first, then the earlier
     * context is restored or the context cleared.
     */
    public void afterTask() {
        releaseLock();
        if (outerContext != null) {
            EBContext.setContext(outerContext);
        } else {
            EBContext.destroy();
        }
    }

    @Override
    public void run() {
        // When preTask refuses, nothing was claimed and the context was not touched, so returning
        // here without afterTask is enough.
        if (!preTask()) {
            logger.info("receipt task {} skipped: not in a state for {} or being processed",
                    request.getTaskId(), request.getType());
            return;
        }
        try {
            subProcess();
        } catch (Throwable e) {
            logger.error("receipt task " + request.getTaskId() + " " + request.getType() + " failed", e);
        } finally {
            afterTask();
        }
    }

    private void releaseLock() {
        if (claimed) {
            CosmicCache.delete(lockKey(request.getTaskId()));
            claimed = false;
        }
    }

    protected static boolean lock(Long taskId) {
        return CosmicCache.putIfAbsentWithExpire(lockKey(taskId), "true", LOCK_SECONDS, TimeUnit.SECONDS);
    }

    protected static String lockKey(Long taskId) {
        // For task id 42 the key is ebg_download_42_lock; BatchDownLoadTask and the tests read the
        // same key.
        return "ebg_download_" + taskId + "_lock";
    }

    protected static DynamicObject loadTask(Long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY);
    }

    protected static void saveTask(DynamicObject task) {
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * 处理失败：任务置为失败，记录原因，重试次数加一。
     */
    protected static void failTask(Long taskId, Throwable e) {
        // Reloads the row rather than using a caller's copy; a task that no longer exists is left
        // alone.
        DynamicObject task = loadTask(taskId);
        if (task == null) {
            return;
        }
        // An exception without a message is recorded by its simple class name instead.
        String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        task.set("status", TaskStatusEnum.FAILED.getId());
        // exp_msg keeps at most the first 500 characters of the message.
        task.set("exp_msg", msg.length() > 500 ? msg.substring(0, 500) : msg);
        // Each failure adds one to redo, so a task that has failed once reads 1.
        task.set("redo", task.getInt("redo") + 1);
        saveTask(task);
    }
}
