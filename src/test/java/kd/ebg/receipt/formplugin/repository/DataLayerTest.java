/*
 * Seeds one tenant's data once, then checks raw SQL, repository lookups, QFilter queries and a
 * partial save against it. The setup saves two banks, one login, three accounts (two with
 * receipts) and four download tasks, and every test reads these shared static rows. The statistics
 * tests count over May 2024, so only three of the four tasks fall in range. The last test saves
 * and changes its own bank, which has no tasks, so it leaves the other tests' counts unchanged.
 */
package kd.ebg.receipt.formplugin.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.ebg.receipt.Fixtures.save;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The repositories and the statistics plug-ins' raw SQL over the data stand-in. */
class DataLayerTest {
    /**
     * Every statistics query filters on this custom_id, so only the four tasks saved below are
     * counted.
     */
    private static final String TENANT = "data-test";
    private static DynamicObject bank;
    private static DynamicObject login;
    private static DynamicObject acnt1;
    private static DynamicObject acnt2;

    @BeforeAll
    static void data() {
        bank = save("aqap_bank", "number", "DT_BANK", "name", "Data test bank", "enable", "1");
        // An enabled bank with no tasks: the inner join in byBank drops it, so that query returns
        // a single row.
        save("aqap_bank", "number", "DT_OTHER", "name", "Other bank", "enable", "1");
        login = save("receipt_bank_login", "number", "DT_BANK-1", "group", bank, "custom_id", TENANT);
        acnt1 = save("aqap_bank_acnt", "number", "DT001", "group", bank, "bank_login", login, "has_receipt", "1");
        acnt2 = save("aqap_bank_acnt", "number", "DT002", "group", bank, "bank_login", login, "has_receipt", "1");
        // Its has_receipt is "0", which is why the has-receipt lookups give 2 accounts for true
        // and 1 for false.
        save("aqap_bank_acnt", "number", "DT003", "group", bank, "bank_login", login, "has_receipt", "0");
        // Each row is account, trans date, status, defect type, detail_num and receipt_num. In
        // May, acnt1 gives detail 3+2=5 and receipt 1+2=3, and acnt2 gives 5 and 5. The June task
        // only counts where the upper bound is today.
        Object[][] tasks = {{acnt1, "2024-05-02", 11, "A", 3, 1}, {acnt1, "2024-05-31", 6, "B", 2, 2},
                {acnt2, "2024-05-10", 3, " ", 5, 5}, {acnt2, "2024-06-01", 11, "A", 7, 7}};
        for (Object[] t : tasks) {
            save("receipt_download_task", "acc_no", t[0], "bank_version", bank, "bank_login", login,
                    "trans_date", Date.valueOf((String) t[1]), "custom_id", TENANT, "status", t[2],
                    "defect_type", t[3], "detail_num", t[4], "receipt_num", t[5]);
        }
    }

    /**
     * Binds params to the ? placeholders in order, and every query uses the same "ebg" route.
     */
    private static DataSet sql(String sql, Object... params) {
        return DB.queryDataSet("test.query", new DBRoute("ebg"), sql, params);
    }

    @Test
    void statisticsRawSqlCountsTheMonth() {
        // String.format fills in the from and to dates, the tenant and the bank id. The upper
        // bound is 2024-05-31 00:00:00, so the 05-31 task counts only because Date.valueOf gives
        // it no time part.
        String byAcnt = "SELECT B.fnumber AS accno,SUM(A.FDETAIL_NUM) AS detail_num, SUM(A.FRECEIPT_NUM) AS receipt_num,"
                + "SUM(A.FMATCH_NUM) AS match_num, SUM(A.FUPLOAD_NUM) AS upload_num FROM t_receipt_download_task as A ,"
                + "t_aqap_bank_acnt as B WHERE B.FId=A.facc_no and A.ftrans_date >= {ts'%s 00:00:00'} AND "
                + "A.ftrans_date <= {ts'%s 00:00:00'} AND A.fcustom_id='%s'  AND A.fbank_version = %s group by B.fnumber";
        List<String> rows = new ArrayList<>();
        for (Row row : sql(String.format(byAcnt, "2024-05-01", "2024-05-31", TENANT, bank.getLong("id")))) {
            rows.add(row.getString("accno") + ":" + row.getInteger("detail_num") + "/" + row.getInteger("receipt_num"));
        }
        // The order of rows after group by is not fixed, so they are sorted by natural order
        // before the list comparison.
        rows.sort(null);
        assertEquals(List.of("DT001:5/3", "DT002:5/5"), rows);

        String byBank = "SELECT B.fnumber AS bankversion,   SUM(A.fdetail_num) AS detail_num, SUM(A.freceipt_num) AS "
                + "receipt_num FROM t_receipt_download_task as A ,t_aqap_bank as B WHERE  B.FId=A.fbank_version AND "
                + "A.ftrans_date >= {ts'%s 00:00:00'} AND A.ftrans_date <= {ts'%s 00:00:00'} AND A.fcustom_id='%s'  "
                + "AND B.FENABLE = '1'       group by B.fnumber   ";
        DataSet ds = sql(String.format(byBank, "2024-05-01", "2024-05-31", TENANT));
        Row row = ds.next();
        // The alias is bankversion but is read as BankVersion, so this assertion relies on column
        // names matching regardless of case.
        assertEquals("DT_BANK", row.getString("BankVersion"));
        // 5 from DT001 plus 5 from DT002. DT003 has no tasks.
        assertEquals(10, row.getInteger("detail_num"));
        assertFalse(ds.hasNext());

        String defects = "select count(1) as defectCount,t.FBANK_VERSION,t.FACC_NO as accNo,t.FBANK_LOGIN  from "
                + "t_receipt_download_task as t,t_aqap_bank_acnt as b where t.FSTATUS IN ('11','6') and "
                + "t.fdefect_type!=' ' and t.FACC_NO=b.FID and b.fenable='1'  AND t.ftrans_date >= ? AND "
                + "t.ftrans_date <= ? AND t.fcustom_id = ?  AND t.FBANK_VERSION = ?  AND   b.FNUMBER like ? "
                + "group by t.FBANK_VERSION,t.FBANK_LOGIN,t.FACC_NO  order by defectCount desc;";
        // The upper bound is now, so acnt2's June task (status 11, defect A) joins in. acnt2's May
        // task is left out by status 3, and "DT%" matches every account number.
        DataSet all = sql(defects, Date.valueOf("2024-05-01"), new java.util.Date(), TENANT, bank.getLong("id"), "DT%");
        assertTrue(!all.isEmpty() && all.hasNext());
        // Rows are ordered by defectCount descending, so the first row is acnt1 with its two
        // defect tasks (A with status 11, B with status 6).
        row = all.limit(0, 1).next();
        // accNo is FACC_NO, the account's id rather than its number.
        assertEquals(acnt1.getString("id"), row.getString("accNo"));
        assertEquals("2", row.getString("defectCount"));
        // limit(1, 10) skips the top row, leaving acnt2, whose only counted task is the June one.
        assertEquals(1, sql(defects, Date.valueOf("2024-05-01"), new java.util.Date(), TENANT, bank.getLong("id"),
                "DT%").limit(1, 10).next().getInteger("defectCount"));
    }

    @Test
    void repositoriesFollowPaths() {
        EbcBankAcntRepository acnts = new EbcBankAcntRepository();
        // DT001 and DT002.
        assertEquals(2, acnts.selectByBankVersionAndHasReceipt("DT_BANK", true).length);
        assertEquals(1, acnts.selectByBankLoginAndHasReceipt("DT_BANK-1", false).length);
        assertTrue(acnts.exitsAcntByBankLogin("DT_BANK-1"));
        assertFalse(acnts.exitsAcntByBankLogin("DT_NONE-1"));
        DynamicObject acnt = acnts.getAcntByAccno("DT002");
        // Dotted names read fields of the referenced login and bank.
        assertEquals("DT_BANK-1", acnt.getString("bank_login.number"));
        assertEquals("Data test bank", acnt.getString("group.name"));
        assertEquals(bank.getLong("id"), acnt.getLong("group.id"));
        assertEquals("DT_BANK", acnts.getBankVersionByAcntID(acnt.getLong("id")));
        assertEquals("DT_BANK", new EbcBankLoginRepository().getBankVersionByBankLoginID(login.getLong("id")));
        assertTrue(new EbcBankLoginRepository().exitsBankLoginByBankVersion("DT_BANK"));
    }

    @Test
    void filterExpressionsSelectTheirRows() {
        // has_receipt is bound as the char '1' while enable is the string "1". The single expected
        // row shows both match, and "not in" then removes acnt1, leaving DT002.
        DynamicObjectCollection rows = QueryServiceHelper.query("aqap_bank_acnt",
                "id, number, name, bank_login.number as bank_login_id, bank_login, group",
                new QFilter[]{QFilter.of("group.number=? and enable=? and has_receipt=?", "DT_BANK", "1", '1'),
                        new QFilter("id", "not in", List.of(acnt1.getLong("id")))});
        assertEquals(1, rows.size());
        assertEquals("DT002", rows.get(0).getString("number"));
        assertEquals("DT_BANK-1", rows.get(0).getString("bank_login_id"));

        // The test expects "in" with a null value to match no task, so success_task_num is 0. The
        // null third entry stays in the array for both queries.
        QFilter[] month = {new QFilter("custom_id", "=", TENANT), new QFilter("bank_version.id", "in", null), null};
        DynamicObject sums = QueryServiceHelper.query("receipt_download_task",
                "sum(case when status='11' then 1 else 0 end) as success_task_num, sum(receipt_num) as receipt_num",
                month).get(0);
        assertEquals(0, sums.getInt("success_task_num"));
        // Replaces the "in null" filter with a date range: a LocalDate lower bound and a
        // LocalDateTime upper bound, giving the three May tasks.
        month[1] = QFilter.of("trans_date>= ? and trans_date<=?", java.time.LocalDate.of(2024, 5, 1),
                java.time.LocalDateTime.of(2024, 5, 31, 0, 0));
        sums = QueryServiceHelper.query("receipt_download_task",
                "sum(case when status='11' then 1 else 0 end) as success_task_num, sum(receipt_num) as receipt_num, "
                        + "count(distinct trans_date) as days", month).get(0);
        // Only acnt1's 05-02 task has status 11 in May. Receipts are 1+2+5=8, over 3 distinct
        // dates.
        assertEquals(1, sums.getInt("success_task_num"));
        assertEquals(8, sums.getInt("receipt_num"));
        assertEquals(3, sums.getInt("days"));
        // Ordered descending, the dates are 05-31, 05-10 and 05-02. Page 1 with size 2 skips two
        // rows, so one row is left: 05-02.
        DynamicObject[] page = BusinessDataServiceHelper.load("receipt_download_task", "id,trans_date,acc_no",
                month, "trans_date desc, acc_no", 1, 2);
        assertEquals(1, page.length);
        assertEquals("2024-05-02", page[0].getString("trans_date"));
        assertEquals("DT001", page[0].getString("acc_no.number"));
    }

    @Test
    void partialLoadAndSaveKeepsOtherColumns() {
        // Saved with status "C", which the partial load below reads back along with the other
        // columns.
        save("aqap_bank", "number", "DT_SAVE", "name", "Kept name", "status", "C", "enable", "1");
        new EbcBankVersionRepository().disableByBankVersion("DT_SAVE");
        // Only some fields are listed, yet id is still read below, so the test relies on the
        // loaded object carrying its id.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("aqap_bank", "number,name,enable,status,modifytime",
                new QFilter("number", "=", "DT_SAVE").toArray());
        assertEquals("0", saved.getString("enable"));
        assertEquals("Kept name", saved.getString("name"));
        assertEquals("DT_SAVE", new EbcBankVersionRepository().getBankVersionByID(saved.getString("id")));
    }
}
