/*
 * Opens the receipt result list the way the by-account-and-day statistics would, passing an
 * account id and a date as custom parameters. It then checks that only receipts of that account
 * and date are listed, both when the list opens and after a search.
 */
package kd.ebg.receipt.formplugin.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.ebg.receipt.Fixtures.save;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Session;
import kd.bos.mvc.list.ListView;

/** The receipt result list opened from the statistics by account and day: its filters through the list runtime. */
class ReceiptResultListPluginTest {
    @Test
    void theAccountAndDayOfTheOpenerFilterTheRows() {
        DynamicObject bank = save("aqap_bank", "number", "RR_BANK", "name", "Result bank");
        DynamicObject acnt = save("aqap_bank_acnt", "number", "RR001", "group", bank);
        DynamicObject other = save("aqap_bank_acnt", "number", "RR002", "group", bank);
        // The other two receipts differ from this one by date or by account, so only wanted.pdf
        // matches both.
        save("receipt_detail", "acc_no", acnt, "bank_version", bank, "trans_date", Date.valueOf("2024-06-03"),
                "file_name", "wanted.pdf");
        save("receipt_detail", "acc_no", acnt, "bank_version", bank, "trans_date", Date.valueOf("2024-06-04"));
        save("receipt_detail", "acc_no", other, "bank_version", bank, "trans_date", Date.valueOf("2024-06-03"));

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("receipt_result");
        // fromId names the statistics form as the opener, while accNoId and transDateStr carry the
        // row's account and day.
        p.setCustomParam("fromId", "receipt_stats_by_ac_day");
        p.setCustomParam("accNoId", acnt.getLong("id"));
        p.setCustomParam("transDateStr", "2024-06-03");
        Session session = new Session();
        ListView list = (ListView) session.open(p, null);
        assertEquals(List.of("wanted.pdf"), list.getRows().stream().map(r -> r.getString("file_name")).toList());

        // A later search keeps the opener's account as a control filter on acc_no.id and records
        // the account's bank id in the page cache as selectedBankId.
        list.search();
        assertEquals(1, list.getCount());
        assertEquals(bank.getString("id"), list.getPageCache().get("selectedBankId"));
        assertEquals(List.of(acnt.getString("id")), list.getControlFilters().getFilter("acc_no.id"));
    }
}
