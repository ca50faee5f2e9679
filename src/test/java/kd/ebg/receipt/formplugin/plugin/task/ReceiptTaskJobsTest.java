package kd.ebg.receipt.formplugin.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The receipt download task jobs (J1-J9) through the form runtime, as the console drives them. */
class ReceiptTaskJobsTest {
    private final Session session = new Session();

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A bank with one login and the given receipt accounts of the console's tenant. */
    private static DynamicObject[] bank(String number, String... accounts) {
        DynamicObject[] made = new DynamicObject[accounts.length + 2];
        made[0] = save("aqap_bank", "number", number, "name", number);
        made[1] = save("aqap_bank_login", "number", number + "-1", "group", made[0], "custom_id", "100000");
        for (int i = 0; i < accounts.length; i++) {
            made[i + 2] = save("aqap_bank_acnt", "number", accounts[i], "group", made[0], "bank_login", made[1],
                    "custom_id", "100000");
        }
        return made;
    }

    private static long tasks(String bank) {
        return QueryServiceHelper.query("receipt_download_task", "id",
                new QFilter("bank_version.number", "=", bank).toArray()).size();
    }

    @Test
    void missingTasksOfADayAreCreatedForTheChosenAccounts() {
        DynamicObject[] b = bank("NC_BANK", "NC001", "NC002", "NC003");
        Date day = Date.valueOf(LocalDate.now().minusDays(1));
        save("receipt_download_task", "acc_no", b[2], "bank_version", b[0], "trans_date", day, "custom_id", "100000");
        FormView view = session.open("receipt_task_need_create", Map.of("trans_date", day.toString(),
                "bank_version_id", "NC_BANK"));
        assertEquals(List.of("NC002", "NC003"), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("acc_no")).toList());
        view.doOperation("create_task_by_hand");
        view.selectEntryRows(null, new int[]{1});
        view.doOperation("create_task_by_hand");
        assertEquals(2, tasks("NC_BANK"));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));

        save("receipt_download_task", "acc_no", b[3], "bank_version", b[0], "trans_date", day, "custom_id", "100000");
        view.selectEntryRows(null, new int[]{0});
        view.doOperation("create_task_by_hand");
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 任务已经创建完毕，请勿重复操作。"),
                session.takeShown().subList(1, 3));
        assertEquals(3, tasks("NC_BANK"));
    }
}
