/*
 * Downloads, in one pass and over one bank channel, every task that shares the requested task's
 * bank login, customer, status and transaction date. Each task other than the requested one is
 * claimed with the same cache key before its status is checked and released after its turn, while
 * the requested task keeps the claim taken by preTask. A failing task is marked failed on its own
 * while the loop goes on, and the first failure is rethrown once all tasks have had their turn.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

/**
 * 批量下载：该前置机在该交易日、与请求任务同状态的所有任务一次下载，各任务分别成功或失败；
 * 其他任务同样先占用再确认状态，正由另一次处理占用或已不在该状态的跳过。
 */
public class BatchDownLoadTask extends DownLoadTask {

    public BatchDownLoadTask(ReceiptHandlerRequest request) {
        super(request);
    }

    @Override
    public void subProcess() throws Exception {
        // 失败由各任务自己记录
        process();
    }

    @Override
    protected void process() throws Exception {
        // Opened when the first task reaches download and reused for the rest; never opened if
        // every task is skipped.
        BankFtpProperties channel = null;
        // transDate must be an ISO yyyy-MM-dd string, or LocalDate.parse throws before any task is
        // touched.
        LocalDate transDate = LocalDate.parse(request.getTransDate());
        // Only the id column is loaded; each task is read in full by loadTask after it is claimed,
        // so its status is current.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(TASK_ENTITY, "id", new QFilter[]{
                new QFilter("bank_login.number", "=", request.getBankLoginId()),
                new QFilter("custom_id", "=", request.getCustomId()),
                new QFilter("status", "=", String.valueOf(request.getTaskStatus())),
                new QFilter("trans_date", "=", transDate)});
        Exception first = null;
        for (DynamicObject row : tasks) {
            Long taskId = row.getLong("id");
            // 请求的任务已由 preTask 占用
            boolean other = !taskId.equals(request.getTaskId());
            // A task whose key is already held is skipped and left exactly as it is.
            if (other && !lock(taskId)) {
                continue;
            }
            DynamicObject task = loadTask(taskId);
            try {
                // Status is rechecked after claiming, so a task moved on since the query is
                // skipped; its claim is still released in finally.
                if (other && !isAcceptStatus(task.getInt("status"))) {
                    continue;
                }
                channel = channel == null ? bankChannel() : channel;
                downloadTask(task, channel);
            } catch (Exception e) {
                // The failure goes to that task alone and the loop carries on; only the first
                // exception is kept for the end.
                failTask(task.getLong("id"), e);
                first = first == null ? e : first;
            } finally {
                // Only keys taken in this loop are deleted; the requested task's key is released
                // by afterTask.
                if (other) {
                    CosmicCache.delete(lockKey(taskId));
                }
            }
        }
        // Wrapping the first failure makes the whole batch report failure even when other tasks
        // downloaded.
        if (first != null) {
            throw new ReceiptException(first.getMessage(), first);
        }
    }
}
