package kd.ebg.receipt.formplugin.plugin.reconciliation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.ebg.receipt.Fixtures.config;
import static kd.ebg.receipt.Fixtures.save;
import static kd.ebg.receipt.Fixtures.select;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.Fixtures;

/** Reconciliation-statement tasks through the form runtime, as the console drives them. */
class ReconciliationPluginsTest {
    private static final String TASK = "reconciliation_download_task";
    private static final String DETAIL = "reconciliation_detail";
    private static DynamicObject icbc;
    private static DynamicObject boc;
    private static DynamicObject icbcOn;

    private static DynamicObject login(DynamicObject bank, String number, String reconciliation) {
        DynamicObject login = save("aqap_bank_login", "number", number, "group", bank,
                "custom_id", RequestContext.get().getTenantId());
        config(number, null, "isSupportReconciliation", reconciliation);
        return login;
    }

    private static DynamicObject acnt(String number, DynamicObject login) {
        return save("aqap_bank_acnt", "number", number, "group", login.get("group"), "bank_login", login,
                "custom_id", RequestContext.get().getTenantId());
    }

    private static DynamicObject task(DynamicObject acnt, int status, int uploadFlag) {
        return Fixtures.task(TASK, acnt, LocalDate.of(2024, 1, 5), "status", status, "upload_flag", uploadFlag,
                "redo", 3, "exp_msg", "timeout", "complete_time", 1L);
    }

    private static DynamicObject detail(DynamicObject task, int uploadFlag) {
        return save(DETAIL, "refid", task.getString("id"), "acc_no", task.get("acc_no"),
                "bank_version", task.get("bank_version"), "upload_flag", uploadFlag, "upload_redo", 3,
                "upload_exp_msg", "refused", "upload_time", 1L);
    }

    private static DynamicObject reload(String entity, DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.get("id"), entity);
    }

    private static ListView open(Session session, String formId) {
        ListView list = (ListView) session.open(formId, Map.of());
        session.takeShown();
        return list;
    }

    private static List<DynamicObject> tasksOf(DynamicObject login) {
        return QueryServiceHelper.query(TASK, "id, acc_no, trans_date, status",
                new QFilter("bank_login", "=", login.get("id")).toArray());
    }

    @BeforeAll
    static void data() {
        icbc = save("aqap_bank", "number", "ICBC_OPA", "name", "ICBC");
        boc = save("aqap_bank", "number", "BOC_NET", "name", "BOC");
        save("aqap_bank", "number", "CMB_OPA", "name", "CMB");
        icbcOn = login(icbc, "ICBC_OPA-71", "true");
    }

    @Test
    void createByHandMakesTasksOnlyForLoginsThatDownloadStatements() {
        DynamicObject on = login(icbc, "ICBC_OPA-72", "true");
        DynamicObject off = login(icbc, "ICBC_OPA-73", "false");
        acnt("RC-A1", on);
        acnt("RC-A2", on);
        acnt("RC-A3", off);
        Session session = new Session();
        ListView list = open(session, TASK);
        list.doOperation("create_task_by_handle");
        FormView create = session.current();
        assertEquals("reconcil_task_create", create.getFormId());
        assertEquals(List.of("BOC_NET", "ICBC_OPA"), create.f7("bank_version").stream()
                .map(b -> b.getString("number")).distinct().sorted().collect(Collectors.toList()));
        create.setValueText("bank_version", "ICBC_OPA", -1);
        assertFalse(create.getHidden().contains("acc_no"));
        create.setValueText("trans_start_date", "2024-03-01", -1);
        create.setValueText("trans_end_date", "2099-03-02", -1);
        assertFalse(create.doOperation("submit_task"));
        assertEquals("tip: 对账单结束日期不能大于今天。", session.takeShown().get(1));
        create.setValueText("trans_end_date", "2024-03-02", -1);
        create.setValueText("bank_login", "ICBC_OPA-73", -1);
        create.doOperation("submit_task");
        assertTrue(tasksOf(off).isEmpty());
        create.setValueText("bank_login", "ICBC_OPA-72", -1);
        create.doOperation("submit_task");
        create.doOperation("submit_task");
        create.close();
        assertEquals(4, tasksOf(on).size());
        assertEquals(4, list.getRows().stream().filter(r -> "ICBC_OPA-72".equals(r.get("bank_login.number"))).count());
    }

    @Test
    void aBankReconciledPerLoginGetsOneTaskPerLoginAndDayAndTheListShowsThem() {
        DynamicObject login = login(boc, "BOC_NET-71", "true");
        acnt("RC-B1", login);
        acnt("RC-B2", login);
        Session session = new Session();
        ListView list = open(session, TASK);
        list.doOperation("create_task_by_handle");
        FormView create = session.current();
        create.setValueText("bank_version", "BOC_NET", -1);
        assertTrue(create.getHidden().contains("acc_no"));
        create.setValueText("bank_login", "BOC_NET-71", -1);
        create.setValueText("trans_start_date", "2024-03-01", -1);
        create.setValueText("trans_end_date", "2024-03-02", -1);
        create.doOperation("submit_task");
        create.close();
        assertEquals(2, tasksOf(login).size());
        assertEquals(2, list.getRows().stream().filter(r -> "BOC_NET-71".equals(r.get("bank_login.number"))).count());
    }

    @Test
    void theListOffersReconciliationBanksAndShowsTheStatementsOfDownloadedTasks() {
        DynamicObject acnt = acnt("RC-V1", icbcOn);
        DynamicObject downloaded = task(acnt, 5, 0);
        DynamicObject completed = task(acnt, 3, 0);
        detail(downloaded, 1);
        detail(downloaded, 2);
        detail(completed, 1);
        Session session = new Session();
        ListView list = open(session, TASK);
        assertFalse(list.filterF7("bank_version.name").stream().anyMatch(b -> "CMB_OPA".equals(b.getString("number"))));
        assertTrue(list.filterF7("bank_version.name").stream().anyMatch(b -> "ICBC_OPA".equals(b.getString("number"))));
        select(list, completed);
        assertFalse(list.doOperation("view_detail"));
        assertEquals(List.of("tip: 当前状态不支持对账单下载结果查看。"), session.takeShown());
        select(list, downloaded);
        list.doOperation("view_detail");
        ListView details = (ListView) session.current();
        assertEquals("reconciliation_detail", details.getFormId());
        assertEquals(2, details.getCount());
    }

    @Test
    void resetTurnsFailedOrFinishedTasksBackToCreatedOnTheAccountsCurrentLogin() {
        DynamicObject acnt = acnt("RC-R1", icbcOn);
        DynamicObject failed = task(acnt, 6, 2);
        DynamicObject created = task(acnt, 0, 0);
        acnt.set("bank_login", login(icbc, "ICBC_OPA-74", "true"));
        SaveServiceHelper.save(new DynamicObject[]{acnt});
        Session session = new Session();
        ListView list = open(session, TASK);
        select(list, created);
        assertFalse(list.doOperation("reset_task"));
        assertEquals(List.of("tip: 只有失败或完成的任务可以重置。"), session.takeShown());
        select(list, failed);
        list.doOperation("reset_task");
        DynamicObject reset = reload(TASK, failed);
        assertEquals(List.of(0, 0, 0, "", -1L, "ICBC_OPA-74"), List.of(reset.getInt("status"), reset.getInt("redo"),
                reset.getInt("upload_flag"), reset.getString("exp_msg"), reset.getLong("complete_time"),
                reset.getString("bank_login.number")));

        DynamicObject gone = login(icbc, "ICBC_OPA-75", "true");
        DynamicObject orphan = task(acnt("RC-R2", gone), 11, 0);
        gone.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{gone});
        list.refresh();
        select(list, orphan);
        assertFalse(list.doOperation("reset_task"));
        assertEquals(List.of("tip: 前置机已经被删除，无法重置对账单任务。"), session.takeShown());
        assertEquals(11, reload(TASK, orphan).getInt("status"));
    }

    @Test
    void failedStatementUploadsAreQueuedAgainFromTheTaskTheDetailAndTheResultList() {
        DynamicObject acnt = acnt("RC-U1", icbcOn);
        DynamicObject task = task(acnt, 11, 2);
        DynamicObject failed = detail(task, 2);
        DynamicObject uploaded = detail(task, 1);
        DynamicObject clean = task(acnt, 11, 0);
        Session session = new Session();
        ListView list = open(session, TASK);
        select(list, clean);
        assertFalse(list.doOperation("reset_upload_fail_task"));
        assertEquals(List.of("tip: 未选中上传失败的任务，请重新选择。"), session.takeShown());
        select(list, task);
        list.doOperation("reset_upload_fail_task");
        assertEquals(0, reload(TASK, task).getInt("upload_flag"));
        DynamicObject requeued = reload(DETAIL, failed);
        assertEquals(List.of(0, 0, "", -1L), List.of(requeued.getInt("upload_flag"), requeued.getInt("upload_redo"),
                requeued.getString("upload_exp_msg"), requeued.getLong("upload_time")));
        assertEquals(1, reload(DETAIL, uploaded).getInt("upload_flag"));

        for (String form : List.of("reconciliation_detail", "reconciliation_result")) {
            failed.set("upload_flag", 2);
            SaveServiceHelper.save(new DynamicObject[]{failed});
            ListView details = open(session, form);
            select(details, uploaded);
            assertFalse(details.doOperation("reupload"));
            assertEquals(List.of("tip: 未选中上传失败的任务，请重新选择。"), session.takeShown());
            select(details, failed, uploaded);
            assertTrue(details.doOperation("reupload"));
            assertEquals(0, reload(DETAIL, failed).getInt("upload_flag"));
        }
    }
}
