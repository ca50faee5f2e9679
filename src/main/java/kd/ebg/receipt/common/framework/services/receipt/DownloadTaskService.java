/*
 * Reads, updates and creates receipt download tasks. The finders map rows to DownloadListTask
 * through toTask, and update reloads the row and copies five fields back.
 * buildReceiptTaskDynamicObjects fills the gaps in a date range with new CREATE tasks that are
 * appended to a caller list, not saved. It picks each day's batch number so that tasks of one bank
 * and day share it, and the date-to-batch map lets the caller update receipt_info afterwards.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Service;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.formplugin.util.LocalDateUtils;
import kd.ebg.receipt.formplugin.util.StringUtils;

/**
 * 回单下载任务（receipt_download_task）：一个账号一天一个任务；同一银行同一天的任务共用一个批次号（receipt_info.batch_no）
 */
@Service
public class DownloadTaskService {
    private static final String ENTITY = "receipt_download_task";
    /**
     * Every field that toTask or update touches must be in this list, because both load rows
     * through it.
     */
    private static final String FIELDS = "id, status, redo, exp_msg, custom_id, bank_version, bank_login, acc_no,"
            + " batch_no, trans_date, detail_num";

    public DownloadListTask findById(Long id) {
        // Returns null when no task has this id.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter("id", "=", id).toArray());
        return row == null ? null : toTask(row);
    }

    /**
     * 保存任务的状态、重试次数、异常信息、租户与交易明细数
     */
    public void update(DownloadListTask task) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter("id", "=", task.getId()).toArray());
        // An id with no row is ignored; nothing is created.
        if (row == null) {
            return;
        }
        row.set("status", task.getStatus());
        row.set("redo", task.getRedo());
        row.set("exp_msg", task.getExpmsg());
        row.set("custom_id", task.getCustomNo());
        row.set("detail_num", task.getTxDetailNum());
        // Batch number, date and account held on the task object are not written back.
        SaveServiceHelper.update(row);
    }

    /**
     * 银行版本在日期范围内已有的任务；accNo 为空时取全部账号
     */
    public List<DownloadListTask> findByAccNoAndBankVersionIDAndTransDateBetween(String accNo, String bankVersion,
                                                                                 LocalDate start, LocalDate end) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("bank_version.number", "=", bankVersion));
        // Both ends of the range are inclusive.
        filters.add(QFilter.of("trans_date>=? and trans_date<=?", start, end));
        // A null or empty accNo drops the account filter, so tasks of every account of the version
        // are returned.
        if (StringUtils.isNotEmpty(accNo)) {
            filters.add(new QFilter("acc_no.number", "=", accNo));
        }
        List<DownloadListTask> tasks = new ArrayList<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, FIELDS, filters.toArray(new QFilter[0]))) {
            tasks.add(toTask(row));
        }
        return tasks;
    }

    public void buildReceiptTaskDynamicObjects(List<DownloadListTask> existing, String accNo, List<DynamicObject> newTaskList,
                                               String bankVersion, LocalDate start, LocalDate end, DynamicObject acnt,
                                               String customID) {
        // Passes null for the map, so batch numbers are still shared within this call but are not
        // handed back.
        buildReceiptTaskDynamicObjects(existing, accNo, newTaskList, bankVersion, start, end, acnt, customID, null);
    }

    /**
     * 为账号在 [start, end] 内尚无任务的每一天新建一个待下载（CREATE）任务，追加到 newTaskList；
     * 新建任务的日期及其批次号记入 needUpdReceiptInfoMap（可为null），之后据此更新 receipt_info
     */
    public void buildReceiptTaskDynamicObjects(List<DownloadListTask> existing, String accNo, List<DynamicObject> newTaskList,
                                               String bankVersion, LocalDate start, LocalDate end, DynamicObject acnt,
                                               String customID, Map<LocalDate, String> needUpdReceiptInfoMap) {
        // Without a caller map a local one is used, so each day still gets a single batch number
        // within the call.
        Map<LocalDate, String> batchNos = needUpdReceiptInfoMap == null ? new HashMap<>() : needUpdReceiptInfoMap;
        // Inclusive loop: a start of day D and an end of D+2 visit three days, and a start after
        // the end visits none.
        for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
            LocalDate day = date;
            // A day is skipped only when an existing task matches both the date and this accNo;
            // tasks of other accounts on that day do not block it.
            if (existing != null && existing.stream().anyMatch(t -> day.equals(t.getTransDate())
                    && Objects.equals(accNo, t.getAccNo()))) {
                continue;
            }
            // One batch number per day per map: every account built with the same map shares it,
            // and an entry already in the caller's map is used without any lookup.
            String batchNo = batchNos.computeIfAbsent(day, d -> batchNo(existing, newTaskList, customID, bankVersion, d));
            DynamicObject task = newTask(ENTITY, acnt, day, customID, batchNo);
            task.set("detail_flag", DetailDownloadStatusEnum.UN_DOWNLOAD.getId());
            task.set("defect_type", " ");
            newTaskList.add(task);
        }
    }

    /**
     * 账号某天的待下载（CREATE）任务，回单与对账单任务共用
     */
    public static DynamicObject newTask(String entity, DynamicObject acnt, LocalDate day, String customID,
                                        String batchNo) {
        // acnt must carry id, group.id and bank_login.id; group.id fills bank_version.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(entity);
        task.set("acc_no", acnt.getLong("id"));
        task.set("bank_version", acnt.getLong("group.id"));
        task.set("bank_login", acnt.getLong("bank_login.id"));
        task.set("trans_date", java.sql.Date.valueOf(day));
        task.set("custom_id", customID);
        task.set("status", TaskStatusEnum.CREATE.getId());
        task.set("upload_flag", UploadTaskStatusEnum.UN_UPLOAD.getId());
        task.set("batch_no", batchNo);
        task.set("redo", 0);
        // Every new task starts with redo 0 and complete_time -1.
        task.set("complete_time", -1);
        return task;
    }

    /**
     * 当天已有的批次号（新建中的任务、已有任务、receipt_info），否则新生成
     */
    private String batchNo(List<DownloadListTask> existing, List<DynamicObject> newTaskList, String customID,
                           String bankVersion, LocalDate day) {
        // Lookup order: tasks built in this run, then existing tasks, then receipt_info, and only
        // then a new id; tasks of any account count, which is how accounts share a batch.
        for (DynamicObject task : newTaskList) {
            // trans_date was stored as java.sql.Date, so the day is converted the same way before
            // equals.
            if (java.sql.Date.valueOf(day).equals(task.get("trans_date"))) {
                return task.getString("batch_no");
            }
        }
        if (existing != null) {
            for (DownloadListTask task : existing) {
                // Existing tasks without a batch number are passed over.
                if (day.equals(task.getTransDate()) && task.getBatchNo() != null) {
                    return task.getBatchNo();
                }
            }
        }
        // Reached once per day not found above; the row is selected by tenant, bank version number
        // and date.
        DynamicObject info = BusinessDataServiceHelper.loadSingle("receipt_info", "batch_no", new QFilter[]{
                new QFilter("custom_id", "=", customID), new QFilter("bank_version.number", "=", bankVersion),
                new QFilter("trans_date", "=", day)});
        if (info != null && info.getString("batch_no") != null) {
            return info.getString("batch_no");
        }
        // A new id from ID.genLongId, as decimal text.
        return String.valueOf(ID.genLongId());
    }

    private DownloadListTask toTask(DynamicObject row) {
        DownloadListTask task = new DownloadListTask();
        task.setId(row.getLong("id"));
        task.setStatus(row.getInt("status"));
        task.setRedo(row.getInt("redo"));
        task.setExpmsg(row.getString("exp_msg"));
        task.setCustomNo(row.getString("custom_id"));
        task.setBankVersionId(row.getString("bank_version.number"));
        task.setBankLoginId(row.getString("bank_login.number"));
        task.setAccNo(row.getString("acc_no.number"));
        task.setBatchNo(row.getString("batch_no"));
        // Converted to LocalDate so it compares with the loop days in
        // buildReceiptTaskDynamicObjects.
        task.setTransDate(LocalDateUtils.date2LocalDate(row.getDate("trans_date")));
        task.setTxDetailNum(row.getInt("detail_num"));
        return task;
    }
}
