/*
 * Exercises the receipt download task forms through a session that opens forms, sets filter
 * values, selects rows and runs operations on records made by shared fixtures. Each test builds
 * its own bank with a distinct number, so lists filtered by bank and task counts by bank number
 * see only that test's rows. Tests put tasks and receipts into given states, then check the
 * operation's result, the stored fields read back afterwards, and the tips and opened forms that
 * the session recorded. The helpers reload records, open a list narrowed to one bank, select rows
 * before an operation and drop the task list's own opening lines from the recorded output.
 */
package kd.ebg.receipt.formplugin.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.ebg.receipt.Fixtures.bank;
import static kd.ebg.receipt.Fixtures.bankFolder;
import static kd.ebg.receipt.Fixtures.config;
import static kd.ebg.receipt.Fixtures.save;
import static kd.ebg.receipt.Fixtures.select;
import static kd.ebg.receipt.Fixtures.task;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import bankstub.FrontProxyServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The receipt download task jobs (J1-J9) through the form runtime, as the console drives them. */
class ReceiptTaskJobsTest {
    private static final String TASK = "receipt_download_task";
    /**
     * Each test instance has its own session, which holds the current form and the messages read
     * back through takeShown.
     */
    private final Session session = new Session();

    private static DynamicObject receipt(DynamicObject task, int upload, int match, String detailNo) {
        // Links the receipt to the task by refid and copies the task's account and bank. The
        // non-default upload_redo, upload_exp_msg and upload_time let the reset tests see those
        // fields cleared.
        return save("receipt_detail", "refid", task.getString("id"), "acc_no", task.get("acc_no"), "bank_version",
                task.get("bank_version"), "file_name",
                detailNo + ".pdf", "upload_flag", upload, "match_flag", match, "detail_no", detailNo, "upload_redo", 3,
                "upload_exp_msg", "refused", "upload_time", 1L);
    }

    private static DynamicObject load(DynamicObject row, String entity) {
        // Reads the record again by id, so assertions see what the operations stored rather than
        // the test's in-memory copy.
        return BusinessDataServiceHelper.loadSingle(row.get("id"), entity);
    }

    /** The task list (or a result list) showing the rows of one bank. */
    private ListView list(String formId, DynamicObject bank) {
        // Opens the form with no parameters, then narrows it to one bank by id so rows of other
        // tests' banks are left out.
        ListView list = (ListView) session.open(formId, Map.of());
        list.setFilterValues("bank_version.name", List.of(bank.getString("id")));
        list.search();
        return list;
    }

    /** Selects the list rows of the given records and runs the operation; false when it was cancelled. */
    private static boolean op(ListView list, String operation, DynamicObject... records) {
        // Selection comes first because the operation acts on the rows selected at that moment.
        select(list, records);
        return list.doOperation(operation);
    }

    private List<String> shown() {
        // Leaves out the task list's opening lines, so the expected lists hold only tips,
        // successes and the other forms opened.
        return session.takeShown().stream().filter(line -> !line.startsWith("form opened: receipt_download_task"))
                .toList();
    }

    private static long tasks(String bank) {
        // Counts tasks by bank number, which each test keeps to itself.
        return QueryServiceHelper.query("receipt_download_task", "id",
                new QFilter("bank_version.number", "=", bank).toArray()).size();
    }

    @Test
    void missingTasksOfADayAreCreatedForTheChosenAccounts() {
        DynamicObject[] b = bank("NC_BANK", "100000", "NC001", "NC002", "NC003");
        LocalDate day = LocalDate.now().minusDays(1);
        // Going by how the tests use the array, b[0] is the bank, b[1] its login and b[2] onward
        // the accounts. A task for NC001 leaves only NC002 and NC003 needing one.
        task(TASK, b[2], day);
        FormView view = session.open("receipt_task_need_create", Map.of("trans_date", day.toString(),
                "bank_version_id", "NC_BANK"));
        assertEquals(List.of("NC002", "NC003"), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("acc_no")).toList());
        // With no row selected, the operation only shows a tip.
        view.doOperation("create_task_by_hand");
        view.selectEntryRows(null, new int[]{0});
        // Creating the task for NC002 removes its row and leaves NC003 alone. The next run has no
        // selection and shows the same tip, so the count stays 2.
        view.doOperation("create_task_by_hand");
        assertEquals(2, tasks("NC_BANK"));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        view.doOperation("create_task_by_hand");
        assertEquals(2, tasks("NC_BANK"));

        // A task made for NC003 outside the dialog leaves its row stale. Creating it now shows the
        // already-created tip, and the count is 3 only because of that outside task.
        task(TASK, b[4], day);
        view.selectEntryRows(null, new int[]{0});
        view.doOperation("create_task_by_hand");
        // subList(1, 4) skips the first recorded message, which comes before any operation.
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 请选择要执行的数据。", "tip: 任务已经创建完毕，请勿重复操作。"),
                session.takeShown().subList(1, 4));
        assertEquals(3, tasks("NC_BANK"));
    }

    @Test
    void tasksCreatedByHandAreListedWhenTheDialogCloses() {
        DynamicObject[] b = bank("HC_BANK", "100000", "HC001", "HC002");
        bank("HC_EMPTY", "100000");
        ListView list = list("receipt_download_task", b[0]);
        // Opens the manual create dialog on top of the task list.
        list.doOperation("create_task_by_handle");
        FormView create = session.current();
        // Submitting before anything is filled asks for the bank and the date range.
        create.doOperation("submit_task");
        create.setValueText("bank_version", "HC_BANK", -1);
        create.setValueText("trans_start_date", LocalDate.now().minusDays(2).toString(), -1);
        create.setValueText("trans_end_date", LocalDate.now().toString(), -1);
        // A range that reaches today is refused.
        create.doOperation("submit_task");
        create.setValueText("trans_end_date", LocalDate.now().minusDays(1).toString(), -1);
        // A range ending yesterday covers two days for two accounts, which makes four tasks. The
        // repeat submit adds no rows and shows no message.
        create.doOperation("submit_task");
        create.doOperation("submit_task");
        create.setValueText("bank_version", "HC_EMPTY", -1);
        // A bank with no accounts is refused with a tip naming that bank.
        create.doOperation("submit_task");
        // Closing the dialog refreshes the list, which then shows the four tasks.
        create.close();
        assertEquals(4, list.getRows().size());
        assertEquals(List.of("form opened: receipt_task_create ADDNEW {}", "tip: 请按要求填写“银行版本”、“回单日期范围”。",
                "tip: 暂不支持手动添加当日回单任务。", "tip: 银行[HC_EMPTY]回单账号列表为空，请前往账号管理页面添加回单账号。"), shown());
    }

    @Test
    void theListFiltersCascadeFromBankToLoginAndAccountAndTakeDatePresets() {
        DynamicObject[] b = bank("CF_BANK", "100000", "CF001");
        DynamicObject[] other = bank("CF_OTHER", "100000", "CF002");
        task(TASK, b[2], LocalDate.now().minusDays(1), "status", 0);
        task(TASK, b[2], LocalDate.now().minusDays(3), "status", 6);
        // The status parameter -1 opens the list with the status filter set to 0 through 8,
        // leaving out 6.
        ListView list = (ListView) session.open("receipt_download_task", Map.of("status", "-1"));
        assertEquals(List.of("0", "1", "2", "3", "4", "5", "7", "8"), list.getFilterValues().get("status"));
        // Cleared, so that both tasks, at statuses 0 and 6, show.
        list.setFilterValues("status", List.of());
        list.setFilterValues("bank_version.name", List.of(b[0].getString("id")));
        list.search();
        // Choosing the bank limits the choices of filter column 1, the logins, to that bank's only
        // login.
        assertEquals(List.of(b[1].getString("id")), ((CommonFilterColumn) list.getFilterColumns().get(1)).getComboItems()
                .stream().map(i -> i.getValue()).toList());
        assertEquals(2, list.getRows().size());
        list.setFilterValues("bank_login.number", List.of(b[1].getString("id")));
        list.search();
        // The yesterday preset keeps only the status 0 task, which is dated yesterday.
        list.setFilterValues("trans_date", List.of("yesterday"));
        list.search();
        assertEquals(1, list.getRows().size());
        // Switching bank clears the chosen login and limits filter column 2, the accounts, to the
        // other bank's account.
        list.setFilterValues("bank_version.name", List.of(other[0].getString("id")));
        list.search();
        assertEquals(List.of(), list.getFilterValues().get("bank_login.number"));
        assertEquals(List.of(other[2].getString("id")), ((CommonFilterColumn) list.getFilterColumns().get(2))
                .getComboItems().stream().map(i -> i.getValue()).toList());
    }

    @Test
    void finishedOrFailedTasksAreResetOnTheAccountsCurrentLogin() {
        DynamicObject[] b = bank("RS_BANK", "100000", "RS001", "RS002");
        DynamicObject failed = task(TASK, b[2], LocalDate.now().minusDays(1), "status", 6, "redo", 3,
                "exp_msg", "timeout", "complete_time", 5L);
        receipt(failed, 0, 0, "RS-1");
        receipt(failed, 0, 0, "RS-2");
        DynamicObject created = task(TASK, b[3], LocalDate.now().minusDays(1), "status", 0);
        DynamicObject retry = task(TASK, b[3], LocalDate.now().minusDays(2), "status", 11);
        DynamicObject moved = save("aqap_bank_login", "number", "RS_BANK-2", "group", b[0], "custom_id", "100000");
        // Moving RS001 to a new login lets the test check that a reset takes the account's current
        // login, not the task's old one.
        b[2].set("bank_login", moved);
        SaveServiceHelper.save(new DynamicObject[]{b[2]});
        ListView list = list("receipt_download_task", b[0]);
        // A new task at status 0 is refused with a tip.
        assertFalse(op(list, "reset_task", created));
        // Resetting the failed task sets status and redo to 0, clears exp_msg, sets complete_time
        // to -1, takes login RS_BANK-2 and deletes its two receipts.
        assertTrue(op(list, "reset_task", failed));
        DynamicObject reset = load(failed, "receipt_download_task");
        assertEquals("0|0||-1|RS_BANK-2", String.join("|", reset.getString("status"), reset.getString("redo"),
                reset.getString("exp_msg"), reset.getString("complete_time"), reset.getString("bank_login.number")));
        assertEquals(0, QueryServiceHelper.query("receipt_detail", "id",
                new QFilter("refid", "=", failed.getString("id")).toArray()).size());
        // reset_fail_task moves the status 11 task to status 4 and refuses the status 0 one with
        // its own tip.
        assertTrue(op(list, "reset_fail_task", retry));
        assertEquals(4, load(retry, "receipt_download_task").getInt("status"));
        assertFalse(op(list, "reset_fail_task", created));
        // The login is then disabled, but the reloaded task is already at status 0 and gets the
        // same tip as the new task.
        moved.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{moved});
        assertFalse(op(list, "reset_task", load(failed, "receipt_download_task")));
        assertEquals(List.of("tip: 只有失败或完成的任务可以重置。", "tip: 未选中下载任务状态为失败的任务，请重新选择。",
                "tip: 只有失败或完成的任务可以重置。"), shown());
    }

    @Test
    void oneTaskRunsStepByStepToFinish(@TempDir Path root) throws Exception {
        // Lays out one receipt file for DT001 on 10 May 2024 under the temporary folder used by
        // the stub front proxy.
        bankFolder(root, "DT001", LocalDate.parse("2024-05-10"),
                "[{file:'d1.pdf',accNo:'DT001',amount:5,serialNo:'S1'}]", "d1.pdf");
        // Port 0 makes the server take a free port, which is read back from its address for the
        // login config.
        HttpServer proxy = FrontProxyServer.start(root, 0);
        System.setProperty("file.dir", root.resolve("files").toString());
        // Both properties are cleared in finally, so later tests start without them.
        System.setProperty("100000_isAsyncDownload_receipt", "true");
        try {
            DynamicObject[] b = bank("DT_BANK", "100000", "DT001");
            config("DT_BANK-1", "DT_BANK", "receipt_achieve_way", "bank_login", "front_proxy_ip", "127.0.0.1",
                    "front_proxy_port", String.valueOf(proxy.getAddress().getPort()), "front_proxy_path", "/");
            DynamicObject task = task(TASK, b[2], LocalDate.parse("2024-05-10"), "status", 0);
            DynamicObject other = task(TASK, b[2], LocalDate.parse("2024-05-11"), "status", 0);
            ListView list = list("receipt_download_task", b[0]);
            // Two selected tasks are refused, since only one task may run at a time.
            assertFalse(op(list, "do_task", task, other));
            // Each run moves the task one step, to 5, then 8, then 11, and shows the submitted
            // message every time.
            for (int status : new int[]{5, 8, 11}) {
                assertTrue(op(list, "do_task", task));
                assertEquals(status, load(task, "receipt_download_task").getInt("status"));
            }
            // At status 11 the task counts as finished or failed and is refused.
            assertFalse(op(list, "do_task", task));
            assertEquals(List.of("tip: 不支持选择多条任务执行，请选择一条任务执行", "success: 回单任务已提交，请稍后查看回单下载结果",
                    "success: 回单任务已提交，请稍后查看回单下载结果", "success: 回单任务已提交，请稍后查看回单下载结果",
                    "tip: 不能选择完成或失败的任务，请重新选择"), shown());
        } finally {
            proxy.stop(0);
            System.clearProperty("file.dir");
            System.clearProperty("100000_isAsyncDownload_receipt");
        }
    }

    @Test
    void failedUploadsAreQueuedAgainFromTheTaskAndBothReceiptLists() {
        DynamicObject[] b = bank("UP_BANK", "100000", "UP001");
        // upload_flag 2 on the task and on three of its receipts marks failed uploads, while UP-4
        // has uploaded.
        DynamicObject task = task(TASK, b[2], LocalDate.now().minusDays(1), "status", 11, "upload_flag", 2);
        DynamicObject fail1 = receipt(task, 2, 2, "UP-1");
        DynamicObject fail2 = receipt(task, 2, 2, "UP-2");
        DynamicObject fail3 = receipt(task, 2, 2, "UP-3");
        DynamicObject done = receipt(task, 1, 1, "UP-4");
        ListView list = list("receipt_download_task", b[0]);
        // Resets the failed receipt to upload_flag 0, redo 0, no message and time -1, and sets the
        // task's flag to 0. A second run therefore finds nothing failed and shows a tip.
        assertTrue(op(list, "reset_upload_fail_task", task));
        DynamicObject reset = load(fail1, "receipt_detail");
        assertEquals("0|0||-1", String.join("|", reset.getString("upload_flag"), reset.getString("upload_redo"),
                reset.getString("upload_exp_msg"), reset.getString("upload_time")));
        assertEquals(0, load(task, "receipt_download_task").getInt("upload_flag"));
        assertFalse(op(list, "reset_upload_fail_task", task));

        // Marks two receipts failed again so the two receipt lists can reupload them.
        for (DynamicObject r : new DynamicObject[]{fail2, fail3}) {
            r.set("upload_flag", 2);
            SaveServiceHelper.save(new DynamicObject[]{r});
        }
        ListShowParameter detail = new ListShowParameter();
        detail.setBillFormId("receipt_detail");
        detail.setCustomParam("taskId", task.getLong("id"));
        // Opens the detail list with the task id, using the task list as parent.
        ListView details = (ListView) session.open(detail, list);
        // One failed row in the selection is enough to run, but the uploaded row alone is refused.
        // In the end the failed rows go back to 0 while UP-4 stays at 1.
        assertTrue(op(details, "reupload", fail2, done));
        assertFalse(op(details, "reupload", done));
        ListView results = list("receipt_result", b[0]);
        assertTrue(op(results, "reupload", fail3));
        assertEquals(0, load(fail2, "receipt_detail").getInt("upload_flag"));
        assertEquals(0, load(fail3, "receipt_detail").getInt("upload_flag"));
        assertEquals(1, load(done, "receipt_detail").getInt("upload_flag"));
        assertEquals(List.of("tip: 未选中上传失败的任务，请重新选择。", "tip: 未选中上传失败的任务，请重新选择。"),
                shown().stream().filter(line -> line.startsWith("tip")).toList());
    }

    @Test
    void theReceiptsOfADownloadedTaskAreShown() {
        DynamicObject[] b = bank("VR_BANK", "100000", "VR001");
        DynamicObject task = task(TASK, b[2], LocalDate.now().minusDays(1), "status", 5);
        DynamicObject waiting = task(TASK, b[2], LocalDate.now().minusDays(2), "status", 4);
        receipt(task, 1, 1, "VR-1");
        receipt(task, 1, 2, "VR-2");
        receipt(waiting, 1, 1, "VR-3");
        ListView list = list("receipt_download_task", b[0]);
        // Status 4 is refused. Status 5 opens the detail list for that task id, listing only its
        // two receipts and not VR-3.
        assertFalse(op(list, "view_receipt_detail", waiting));
        assertTrue(op(list, "view_receipt_detail", task));
        ListView details = (ListView) session.current();
        assertEquals(List.of("VR-1.pdf", "VR-2.pdf"), details.getRows().stream().map(r -> r.getString("file_name")).toList());
        assertEquals(List.of("tip: 当前状态不支持回单下载结果查看。", "form opened: receipt_detail ADDNEW {taskId="
                + task.getString("id") + "} filters []"), shown());
    }

    @Test
    void onlyOneUploadedButUnmatchedReceiptMayHaveItsNumberCorrected() {
        DynamicObject[] b = bank("EN_BANK", "100000", "EN001");
        DynamicObject task = task(TASK, b[2], LocalDate.now().minusDays(1), "status", 11);
        DynamicObject unmatched = receipt(task, 1, 2, "EN-1");
        DynamicObject matched = receipt(task, 1, 1, "EN-2");
        ListView list = list("receipt_download_task", b[0]);
        op(list, "view_receipt_detail", task);
        ListView details = (ListView) session.current();
        // Only a single receipt with upload_flag 1 and match_flag 2 passes. Two rows, or a matched
        // row, are refused.
        assertFalse(op(details, "edit_receipt_no", unmatched, matched));
        assertFalse(op(details, "edit_receipt_no", matched));
        assertTrue(op(details, "edit_receipt_no", unmatched));
        ListView results = list("receipt_result", b[0]);
        // The result list opens the same dialog, with the record id and the old number.
        assertTrue(op(results, "edit_receipt_no", unmatched));
        String opened = "form opened: receipt_match_update EDIT {recordId=" + unmatched.getString("id")
                + ", old_receipt_no=EN-1}";
        assertEquals(List.of("tip: 仅支持修改上传成功且匹配失败的单条记录。", "tip: 仅支持修改上传成功且匹配失败的单条记录。", opened, opened),
                shown().stream().filter(line -> line.startsWith("tip") || line.contains("receipt_match_update")).toList());
    }

    @Test
    void theDialogMatchesTheReceiptOnlyToAnUnmatchedDetailOfTheTypedNumber() {
        DynamicObject[] b = bank("MU_BANK", "100000", "MU001");
        LocalDate day = LocalDate.parse("2024-05-08");
        // Starting match_num at 1 lets the test see the count rise to 2.
        DynamicObject task = task(TASK, b[2], day, "status", 11, "match_num", 1);
        DynamicObject receipt = save("receipt_detail", "refid", task.getString("id"), "acc_no", b[2], "bank_version",
                b[0], "trans_date", java.sql.Date.valueOf(day), "file_name", "r2.pdf", "file_path", "/files/r2.pdf",
                "upload_flag", 1, "match_flag", 2, "detail_no", "MU001__20240508_7.00_C_S9");
        // Makes two C details of amount 5 on that day. S1 is already matched and S2 is not.
        for (String serialNo : new String[]{"S1", "S2"}) {
            save("aqap_bd_detailinfo", "acc_no", "MU001", "trans_date", java.sql.Date.valueOf(day), "amount",
                    new java.math.BigDecimal("5"), "cd_flag", "C", "serial_no", serialNo, "match_flag",
                    "S1".equals(serialNo) ? 1 : null);
        }
        ListView list = list("receipt_download_task", b[0]);
        op(list, "view_receipt_detail", task);
        ListView details = (ListView) session.current();
        op(details, "edit_receipt_no", receipt);
        FormView dialog = session.current();
        assertEquals("MU001__20240508_7.00_C_S9", dialog.getModel().getValue("old_receipt_no"));
        // An empty new number is refused.
        assertFalse(dialog.doOperation("confirm"));
        // The typed numbers line up with the details' account, date, amount as 5.00, cd_flag and
        // serial number. S1's detail exists but is matched, so it is refused.
        dialog.setValueText("new_receipt_no", "MU001__20240508_5.00_C_S1", -1);
        assertFalse(dialog.doOperation("confirm"));
        dialog.setValueText("new_receipt_no", "MU001__20240508_5.00_C_S2", -1);
        // Matching S2 closes the dialog back to the detail list, whose row then shows match_flag 1
        // and the new number.
        assertTrue(dialog.doOperation("confirm"));
        assertEquals(details, session.current());
        assertEquals("1|MU001__20240508_5.00_C_S2", details.getRows().get(0).getString("match_flag") + "|"
                + details.getRows().get(0).getString("detail_no"));
        // S2's detail takes the new number, match_flag 1 and the receipt's file_path.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle("aqap_bd_detailinfo", "receipt_no, match_flag,"
                + " receipt_file", new QFilter("serial_no", "=", "S2").toArray());
        assertEquals("MU001__20240508_5.00_C_S2|1|/files/r2.pdf", String.join("|", detail.getString("receipt_no"),
                detail.getString("match_flag"), detail.getString("receipt_file")));
        assertEquals(2, load(task, TASK).getInt("match_num"));
        assertEquals(List.of("tip: 请填写新的回单编号。", "tip: 未找到回单编号为[MU001__20240508_5.00_C_S1]且未匹配的交易明细。"),
                shown().stream().filter(line -> line.startsWith("tip")).toList());
    }

    @Test
    void aTasksLogOpensOnItsBatchBankAndLastMonth() {
        DynamicObject[] b = bank("LG_BANK", "100000", "LG001");
        DynamicObject task = task(TASK, b[2], LocalDate.now().minusDays(1), "status", 11);
        SaveServiceHelper.save(new DynamicObject[]{task});
        ListView list = list("receipt_download_task", b[0]);
        // The log form gets the task id as batch number and the bank id, over a window from 30
        // days before today at 00:00:00 to today at 23:59:59.
        op(list, "view_log", task);
        String today = LocalDate.now().toString();
        assertEquals(List.of("form opened: aqap_new_log ADDNEW {logger_batch_no=" + task.getString("id")
                + ", bd_biz_name=receipt, bank_id=" + b[0].getString("id") + ", trans_date_start="
                + LocalDate.now().minusDays(30) + " 00:00:00, bd_biz_name_id=1, trans_date_end=" + today
                + " 23:59:59} filters []"), shown());
    }
}
