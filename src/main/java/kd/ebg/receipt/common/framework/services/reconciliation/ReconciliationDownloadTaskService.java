/*
 * Creates missing reconciliation download tasks over an inclusive date range. For each day,
 * existence is checked in the database, keyed by account or by bank login as the bank version
 * dictates. New tasks are built by DownloadTaskService.newTask and appended to the caller's list
 * unsaved.
 */
package kd.ebg.receipt.common.framework.services.reconciliation;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.annotation.Service;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;

/**
 * 对账单下载任务（reconciliation_download_task）：按账号对账的银行一个账号一天一个任务，其他银行一个前置机一天一个任务
 */
@Service
public class ReconciliationDownloadTaskService {
    private static final String ENTITY = "reconciliation_download_task";

    /**
     * 为日期范围内尚无任务的每一天新建一个待下载（CREATE）任务，追加到 newTaskList；日期的批次号记入 needUpdReceiptInfoMap
     */
    public void buildReceiptTaskDynamicObjects(List<DynamicObject> newTaskList, String bankVersion, LocalDate start,
                                               LocalDate end, DynamicObject acnt, String customID,
                                               Map<LocalDate, String> needUpdReceiptInfoMap) {
        // Decided once per call, then applied to every day of the range.
        boolean byAccNo = RequestContextUtils.isAccNoOfReconciliationByBank(bankVersion);
        long bankLoginId = acnt.getLong("bank_login.id");
        for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
            List<QFilter> filters = new ArrayList<>(4);
            filters.add(new QFilter("custom_id", "=", customID));
            filters.add(new QFilter("trans_date", "=", date));
            filters.add(byAccNo ? new QFilter("acc_no", "=", acnt.getLong("id")) : new QFilter("bank_login", "=", bankLoginId));
            // The check covers saved tasks only; tasks already in newTaskList are not consulted.
            if (QueryServiceHelper.exists(ENTITY, filters.toArray(new QFilter[0]))) {
                continue;
            }
            // needUpdReceiptInfoMap must not be null; a day already in it keeps its batch number,
            // otherwise a new id is generated.
            String batchNo = needUpdReceiptInfoMap.computeIfAbsent(date, d -> String.valueOf(ID.genLongId()));
            newTaskList.add(DownloadTaskService.newTask(ENTITY, acnt, date, customID, batchNo));
        }
    }
}
