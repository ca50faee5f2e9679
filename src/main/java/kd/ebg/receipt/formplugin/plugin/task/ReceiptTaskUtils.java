/*
 * Runs one receipt download task, looked up by id, through its next stage. It loads the task,
 * refuses finished, failed and in-progress tasks, resets a retrying task to the created state, and
 * builds a ReceiptHandlerRequest from the task's fields. The task status then picks the stage:
 * download (or batch download when the bank login supports it), integrity check, or match. A
 * per-tenant system property decides whether that stage runs inline in the caller's thread or is
 * submitted to a tenant thread pool. Batch downloads also need an hour-long cache lock per bank
 * login, date and status from isConformDownloadOfBatch; without it the request is dropped with no
 * error.
 */
package kd.ebg.receipt.formplugin.plugin.task;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.entity.HandlerType;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.EBThreadPools;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.framework.TaskFactory;
import kd.ebg.receipt.business.receipt.impl.task.BatchDownLoadTask;
import kd.ebg.receipt.business.receipt.impl.task.DownLoadTask;
import kd.ebg.receipt.business.receipt.impl.task.IntegrityTask;
import kd.ebg.receipt.business.receipt.impl.task.MatchTask;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class ReceiptTaskUtils {

    /**
     * Looked up once from the Spring context in the constructor; every call reads and updates
     * tasks through it.
     */
    private DownloadTaskService downloadTaskService;

    public ReceiptTaskUtils() {
        this.downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    public void doReceiptTaskByTaskId(Long taskId) {

        /* 获取任务详情 */
        DownloadListTask downloadListTask = downloadTaskService.findById(taskId);

        /*
         * 如果状态为处理中， 提示不能选择进行中的任务
         */
        String customId = RequestContext.get().getTenantId();

        // The tenant id from the current request overwrites the task's customer number in memory,
        // and the request built below reads it back through getCustomNo.
        downloadListTask.setCustomNo(customId);
        int taskStatus = downloadListTask.getStatus();
        // Statuses are compared by enum id. Finished or failed tasks, and (in the next check)
        // processing or downloading ones, are refused with a localized ReceiptException before
        // anything is changed.
        if (taskStatus == TaskStatusEnum.FAILED.getId() || taskStatus == TaskStatusEnum.FINISH.getId()) {
            String format = ResManager.loadKDString("不能选择完成或失败的任务，请重新选择",
                    "ReceiptTaskUtils_0", "ebg-receipt-formplugin");
            throw new ReceiptException(format);
        }
        if (taskStatus == TaskStatusEnum.PROCESSING.getId() || taskStatus == TaskStatusEnum.DOWNLOADING.getId()) {
            String format =ResManager.loadKDString("不能选择正在处理中的任务，请重新选择",
                    "ReceiptTaskUtils_1", "ebg-receipt-formplugin");
            throw new ReceiptException(format);
        }

        /* 如果任务状态为重试中 */
        if (taskStatus == TaskStatusEnum.RETRYING.getId()) {
            /* 状态变为初始化 */
            downloadListTask.setRedo(0);
            // A retrying task is saved as freshly created, with redo count 0 and an empty error
            // message. The local status is switched too, so the task falls into the download
            // branch below.
            downloadListTask.setStatus(TaskStatusEnum.CREATE.getId());
            downloadListTask.setExpmsg("");
            downloadTaskService.update(downloadListTask);
            taskStatus= TaskStatusEnum.CREATE.getId();
        }
        /* 获取任务相关信息 */
        String bankVersionId = downloadListTask.getBankVersionId();
        String bankLoginId = downloadListTask.getBankLoginId();

        ReceiptHandlerRequest receiptRequest = new ReceiptHandlerRequest();
        receiptRequest.setBankVersion(bankVersionId);
        receiptRequest.setBatchSeqId(downloadListTask.getBatchNo());
        receiptRequest.setTransDate(LocalDateUtil.formatDate(downloadListTask.getTransDate()));
        receiptRequest.setBankLoginId(bankLoginId);
        receiptRequest.setCustomId(downloadListTask.getCustomNo());
        receiptRequest.setTaskId(downloadListTask.getId());
        receiptRequest.setAccNo(downloadListTask.getAccNo());

        // Chooses between DownLoadTask and BatchDownLoadTask for the download stage, and decides
        // whether the batch lock is checked.
        boolean isSupportBatchDownload = RequestContextUtils
                .isSupportBatchDownloadByBankLogin(bankVersionId, bankLoginId);

        // The property name is built from the tenant id, as "<tenant>_isAsyncDownload_receipt".
        // When it is absent, the default "false" sends every stage to the thread pool at the end.
        // Only the string "true", in any case, runs the stage inline here.
        String isSyncDownload = System.getProperty(String.format("%s_isAsyncDownload_receipt",
                RequestContext.get().getTenantId()), "false");

        // Created and completed tasks both go to download. At most one of the three stage blocks
        // runs, because taskStatus does not change between them.
        if (taskStatus == TaskStatusEnum.CREATE.getId() || taskStatus == TaskStatusEnum.COMPLETED.getId()) {
            receiptRequest.setType(HandlerType.DOWNLOAD.getName());
            TaskActuator downloadTask = new DownLoadTask(receiptRequest);
            if (isSupportBatchDownload) {
                receiptRequest.setType(HandlerType.BATCH_DOWNLOAD.getName());
                receiptRequest.setTaskStatus(taskStatus);
                // The type is overwritten here, so both the inline path and the pooled path below
                // see BATCH_DOWNLOAD. The batch task also receives the current status.
                downloadTask = new BatchDownLoadTask(receiptRequest);
            }

            String key = getCacheKey(receiptRequest.getTaskId());
            // Clears the per-task lock entry (see getCacheKey) before the download starts, in both
            // inline and pooled modes.
            CosmicCache.delete(key);
            if (Boolean.parseBoolean(isSyncDownload)) {
                // Without the batch lock (the task is dated today, or another caller holds the
                // lock within the hour), the call returns without running anything or raising an
                // error.
                if (isSupportBatchDownload && !isConformDownloadOfBatch(downloadListTask)) {
                    return;
                }

                // match() and preTask() must both pass before subProcess() runs; if either fails,
                // the user is told the task is already running. afterTask() sits in finally, so it
                // runs whether subProcess succeeds or throws. Any Throwable is rethrown wrapped in
                // ReceiptException.
                if (downloadTask.match() && downloadTask.preTask()) {
                    try {
                        downloadTask.subProcess();
                    } catch (Throwable e) {
                        throw new ReceiptException(e);
                    } finally {
                        downloadTask.afterTask();
                    }
                } else {
                    String format =ResManager.loadKDString("任务正在执行中，请稍后重试",
                            "ReceiptTaskUtils_2", "ebg-receipt-formplugin");
                    throw new ReceiptException(format);
                }
            }

        }
        // Downloaded or checking tasks go on to the integrity check. It uses the same guard,
        // finally block and exception wrapping as the download stage.
        if (taskStatus == TaskStatusEnum.DOWNLOADED.getId() || taskStatus == TaskStatusEnum.CHECKING.getId()) {

            receiptRequest.setType(HandlerType.INTEGRITY.getName());
            if (Boolean.parseBoolean(isSyncDownload)) {
                IntegrityTask integrityTask = new IntegrityTask(receiptRequest);
                if (integrityTask.match() && integrityTask.preTask()) {
                    try {
                        integrityTask.subProcess();
                    } catch (Throwable e) {
                        throw new ReceiptException(e);
                    } finally {
                        integrityTask.afterTask();
                    }
                } else {
                    String format =ResManager.loadKDString("回单文件正在上传中，请稍后重试",
                            "ReceiptTaskUtils_3", "ebg-receipt-formplugin");
                    throw new ReceiptException(format);
                }
            }
        }

        // Checked tasks go on to matching. Its refusal reuses the message key ReceiptTaskUtils_3
        // from the integrity stage.
        if (taskStatus == TaskStatusEnum.CHECKED.getId()) {
            receiptRequest.setType(HandlerType.MATCH.getName());
            if (Boolean.parseBoolean(isSyncDownload)) {
                MatchTask matchTask = new MatchTask(receiptRequest);
                if (matchTask.match() && matchTask.preTask()) {
                    try {
                        matchTask.subProcess();
                    } catch (Throwable e) {
                        throw new ReceiptException(e);
                    } finally {
                        matchTask.afterTask();
                    }
                } else {
                    String format =ResManager.loadKDString("回单文件正在上传中，请稍后重试",
                            "ReceiptTaskUtils_3", "ebg-receipt-formplugin");
                    throw new ReceiptException(format);
                }
            }
        }


        // In pooled mode, TaskFactory builds the task from the request type set above. Only the
        // batch-download type has to win the batch lock first.
        if (!Boolean.parseBoolean(isSyncDownload)) {

            if (HandlerType.BATCH_DOWNLOAD.getName().equals(receiptRequest.getType())
                    && !isConformDownloadOfBatch(downloadListTask)) {
                return;
            }

            TaskActuator task = TaskFactory.getTask(receiptRequest);
            // The pool is chosen by "download", "receipt" and the tenant id, and this method
            // returns after submitting the task rather than after the stage finishes.
            EBThreadPools.getThreadPool("download", "receipt", customId).submit(task);
        }
    }

    /**
     * Returns true only when the caller may start a batch download for this task's bank login,
     * transaction date and status. Transactions dated today, by LocalDate.now(), are refused
     * outright. Otherwise the key is claimed with putIfAbsentWithExpire for 3600 seconds; for
     * login L1 the key is "receipt_download_L1_<date>_<status>_lock". The first caller within the
     * hour gets true, and later callers get false.
     */
    public boolean isConformDownloadOfBatch(DownloadListTask task) {

        /* 如果是今天的交易数据，直接跳过 */
        if (task.getTransDate().isEqual(LocalDate.now())) {
            return false;
        }

        String bankLoginId = task.getBankLoginId();
        String transDateStr = LocalDateUtil.formatDate(task.getTransDate());
        String key = String.format("receipt_download_%s_%s_%s_lock",
                bankLoginId, transDateStr, task.getStatus());
        String cache_token = CosmicCache.get(key);
        // In a test environment the stored token is ignored, and the method returns true even if
        // the put fails, so the lock never blocks there.
        if (FileCommonUtils.isTestEnv()) {
            cache_token = "";
        }
        if (EBGStringUtils.isEmpty(cache_token)) {
            return CosmicCache.putIfAbsentWithExpire(key, "true", 60 * 60, TimeUnit.SECONDS)
                    || FileCommonUtils.isTestEnv();
        } else {
            return false;
        }
    }


    /**
     * Builds the per-task key; task 42 gives "ebg_download_42_lock". This class only ever deletes
     * the key.
     */
    private String getCacheKey(long taskId) {
        return "ebg_download_" + taskId + "_lock";
    }
}
