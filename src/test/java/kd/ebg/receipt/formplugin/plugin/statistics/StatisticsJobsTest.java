/*
 * Drives the receipt statistics list forms through a text console, typing commands the way a user
 * would, and checks the printed rows against a fixed set of February 2020 download tasks. The
 * class-wide setup inserts banks, logins, three accounts, five tasks, two daily summaries and six
 * detail rows once. Each test then opens a form, sets filters, searches and sometimes follows a
 * link, and the helpers cut the console output down to list rows. The tests share the inserted
 * rows, and some of them add or change data that stays in place afterwards.
 */
package kd.ebg.receipt.formplugin.plugin.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import console.Console;

/** The receipt statistics lists, driven through the console as a person does, on tasks of February 2020. */
class StatisticsJobsTest {
    /**
     * The class has no lifecycle annotation, so JUnit makes a new instance, and with it a new
     * console, for each test; the open form and filters carried across run calls belong to that
     * one test.
     */
    private final Console console = new Console();

    @BeforeAll
    static void data() {
        // A static method cannot reach the instance console, so it uses its own; later tests read
        // the rows it inserts.
        Console c = new Console();
        c.execute("sql INSERT INTO t_aqap_bank (FID,FNUMBER,FNAME) VALUES (9300011,'JB_B1','JB bank one'),"
                + "(9300012,'JB_B2','JB bank two')");
        c.execute("sql INSERT INTO t_aqap_bank_login (FID,FNUMBER,FGROUP,FCUSTOM_ID) VALUES (9300021,'JB_B1-1',9300011,"
                + "'100000'),(9300022,'JB_B2-1',9300012,'100000')");
        c.execute("sql INSERT INTO t_aqap_bank_acnt (FID,FNUMBER,FGROUP,FBANK_LOGIN,FCUSTOM_ID) VALUES (9300031,'JB-A1',"
                + "9300011,9300021,'100000'),(9300032,'JB-B1',9300011,9300021,'100000'),"
                + "(9300033,'JB-C1',9300012,9300022,'100000')");
        // After FDEFECT_TYPE come the detail, receipt, match and upload counts. JB-A1 has tasks on
        // the 3rd, 5th and 7th, while JB-B1 and JB-C1 have one each on the 5th. Only JB-C1's task
        // has a blank defect type.
        c.execute("sql INSERT INTO t_receipt_download_task (FID,FACC_NO,FBANK_VERSION,FBANK_LOGIN,FTRANS_DATE,FCUSTOM_ID,"
                + "FSTATUS,FDEFECT_TYPE,FDETAIL_NUM,FRECEIPT_NUM,FMATCH_NUM,FUPLOAD_NUM,FBATCH_NO) VALUES "
                + "(9300101,9300031,9300011,9300021,'2020-02-03','100000','6','1',4,2,2,2,'JB0203'),"
                + "(9300102,9300031,9300011,9300021,'2020-02-05','100000','11','1',5,4,4,3,'JB0205'),"
                + "(9300103,9300031,9300011,9300021,'2020-02-07','100000','11','1',2,1,1,1,'JB0207'),"
                + "(9300104,9300032,9300011,9300021,'2020-02-05','100000','6','2',2,0,0,0,'JB0205'),"
                + "(9300105,9300033,9300012,9300022,'2020-02-05','100000','11',' ',6,6,5,5,'JB0205C')");
        // Bank one has a summary only for the 5th, matching the single row that the
        // by-bank-and-day test expects.
        c.execute("sql INSERT INTO t_receipt_info (FID,FBANK_VERSION,FTRANS_DATE,FCUSTOM_ID,FBATCH_NO) VALUES "
                + "(9300201,9300011,'2020-02-05','100000','JB0205'),(9300202,9300012,'2020-02-05','100000','JB0205C')");
        // SYSTEM_RANGE(1, 6) makes six detail rows for JB-A1 on the 5th, with ids 9300301 to
        // 9300306. That is one more than task 9300102's inserted detail count of 5.
        c.execute("sql INSERT INTO t_aqap_bd_detailinfo (FID,FACC_NO,FTRANS_DATE) SELECT X + 9300300, 'JB-A1', "
                + "DATE '2020-02-05' FROM SYSTEM_RANGE(1, 6)");
    }

    private String run(String... lines) {
        // Runs each line on this test's console in order and joins the outputs with no separator,
        // so rows() can find the last listing in the combined text.
        return Arrays.stream(lines).map(console::execute).collect(Collectors.joining());
    }

    /** The list rows printed last, one line each. */
    private static List<String> rows(String out) {
        // Starts at the last rows header, so earlier listings in the same output are ignored. The
        // output must hold such a header, or lastIndexOf gives -1 and substring throws.
        String last = out.substring(out.lastIndexOf("  rows "));
        // Skips the header line and keeps lines that begin with two spaces and a digit. An empty
        // listing yields an empty list.
        return last.lines().skip(1).filter(l -> l.matches("  \\d+.*")).toList();
    }

    @Test
    void j12DailyStatisticsNewestFirstAndNoFutureStart() {
        // Rows for the 3rd, 5th and 7th come out newest first. The 7th has 1 receipt of 2 details,
        // which gives 50.00. The 5th sums three tasks: details 5+2+6=13 and receipts 4+0+6=10, so
        // 10/13=76.92, and uploads 3+0+5=8 of 10 receipts give 80.00.
        List<String> rows = rows(run("open receipt_stats_by_day", "filter trans_date 2020-02-03 2020-02-07", "search"));
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).contains("trans_date=2020-02-07") && rows.get(0).contains("complete_pc=50.00"));
        assertTrue(rows.get(1).contains("detail_num=13") && rows.get(1).contains("receipt_num=10")
                && rows.get(1).contains("complete_pc=76.92") && rows.get(1).contains("upload_pc=80.00"));
        // A start date after today is refused with a tip, and no rows are listed.
        String out = run("filter trans_date 2099-01-01 2099-01-02", "search");
        assertTrue(out.contains("! tip: 开始时间不能都大于今天。") && rows(out).isEmpty(), out);
    }

    @Test
    void j13ByBankAndDaySumsTheTasksOfEachDailySummary() {
        // For bank one on the 5th, tasks 9300102 and 9300104 give 5+2=7 details and 4+0=4
        // receipts, so 4/7=57.14.
        List<String> rows = rows(run("open receipt_stats_by_bk_day", "filter bank_version.name 9300011",
                "filter trans_date 2020-02-01 2020-02-29", "search"));
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("bank_version_name=JB bank one(JB_B1)") && rows.get(0).contains("detail_num=7")
                && rows.get(0).contains("receipt_num=4") && rows.get(0).contains("complete_pc=57.14"), rows.get(0));
    }

    @Test
    void j14ByBankAndMonthDrillsToTheMissingReceipts() {
        // The month totals for bank one cover tasks 9300101 to 9300104: details 4+5+2+2=13,
        // receipts 2+4+1+0=7 and uploads 2+3+1+0=6.
        List<String> rows = rows(run("open receipt_stats_by_bk_mon", "filter bank_version.name 9300011",
                "filter trans_date 2020-02-01 2020-02-29", "search"));
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("trans_month=2020-02") && rows.get(0).contains("detail_num=13")
                && rows.get(0).contains("receipt_num=7") && rows.get(0).contains("upload_num=6"), rows.get(0));
        // The bank name link on row 0 opens the monthly defect form for that bank. JB-A1 counts 3
        // defect days, one for each of its tasks, and JB-B1 counts 1.
        String out = run("link bank_version_name 0");
        assertTrue(out.contains("! form opened: receipt_defect_sta_by_mon") && out.contains("bankVersionId=9300011"), out);
        assertEquals(List.of("JB-A1 3", "JB-B1 1"), defects(rows(out)));
    }

    private static List<String> defects(List<String> rows) {
        // Reduces each row to its accno and defect_day, for example "JB-A1 3". A row lacking
        // either field does not match, so replaceAll leaves it whole.
        return rows.stream().map(r -> r.replaceAll(".*accno=(\\S+).*defect_day=(\\d+).*", "$1 $2")).toList();
    }

    @Test
    void j11MissingReceiptsByAccountFilterAndDrillToTheTasks() {
        // Reaches the monthly defect form the same way as the by-bank-and-month test.
        run("open receipt_stats_by_bk_mon", "filter bank_version.name 9300011", "filter trans_date 2020-02-01 2020-02-29",
                "search", "link bank_version_name 0");
        // The account filter JB-A keeps JB-A1 and drops JB-B1.
        assertEquals(List.of("JB-A1 3"), defects(rows(run("filter accno JB-A", "search"))));
        // The defect day link passes the month's first and last day and lists JB-A1's three
        // February tasks.
        String out = run("link defect_day 0");
        assertTrue(out.contains("startTimeStr=2020-02-01") && out.contains("endTimeStr=2020-02-29"), out);
        assertEquals(List.of("9300101", "9300102", "9300103"),
                rows(out).stream().map(r -> r.replaceAll(".* id=(\\d+).*", "$1")).toList());
        // After closing the task list, an empty defect_month filter finds no rows.
        assertTrue(rows(run("close", "filter defect_month", "search")).isEmpty());
    }

    @Test
    void j11OnTheYearsLastDaysTheMonthIsOfTheCalendarYear() {
        // A November 2025 task for JB-A1 gives the defect form something to count in the month
        // before the mocked date.
        run("sql INSERT INTO t_receipt_download_task (FID,FACC_NO,FBANK_VERSION,FBANK_LOGIN,FTRANS_DATE,FCUSTOM_ID,FSTATUS,"
                + "FDEFECT_TYPE) VALUES (9300106,9300031,9300011,9300021,'2025-11-20','100000','6','1')");
        LocalDate lastDays = LocalDate.of(2025, 12, 30);
        // CALLS_REAL_METHODS keeps every other static method of LocalDate real. Closing the try
        // block removes the stub, so later code sees the real clock again.
        try (MockedStatic<LocalDate> today = Mockito.mockStatic(LocalDate.class, Mockito.CALLS_REAL_METHODS)) {
            today.when(LocalDate::now).thenReturn(lastDays);
            String out = run("open receipt_defect_sta_by_mon");
            // On 30 December 2025 the year choice stays 2025 and the month filter is set to 11.
            // Under week-based numbering that day already falls in the first week of 2026.
            assertTrue(out.contains("2025=2025年} = [2025]") && out.contains("= [11]"), out);
            assertEquals(List.of("JB-A1 1"), defects(rows(out)));
            // Clearing the year filter and searching still lists only that task.
            assertEquals(List.of("JB-A1 1"), defects(rows(run("filter defect_year", "search"))));
        }
    }

    @Test
    void j15ByAccountAndDayDrillsToReceiptsAndDetails() {
        // With the bank filter emptied, searching gives a tip asking for at least one of bank
        // version, front-end machine number or bank account.
        String out = run("open receipt_stats_by_ac_day", "filter bank_version.name", "search", "op search");
        assertTrue(out.contains("! tip: 查询条件至少选择银行版本/前置机编号/银行账号中的一项。"), out);
        // The filter takes the account id 9300031. The three rows are its tasks on the 3rd, 5th
        // and 7th, and each billno joins the account id and the date.
        List<String> rows = rows(run("filter acc_no.number 9300031", "filter trans_date 2020-02-01 2020-02-29",
                "search"));
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).contains("billno=9300031_2020-02-05") && rows.get(1).contains("bank_login_name=JB_B1-1"));
        // The receipt count link on row 1, the 5th, opens the receipt result list for that account
        // and date.
        out = run("link receipt_num 1");
        assertTrue(out.contains("! form opened: receipt_result") && out.contains("transDateStr=2020-02-05")
                && out.contains("accNoId=9300031"), out);
        // After the detail count link opens the account detail form, task 9300102's stored detail
        // count reads 6. That is the number of JB-A1 detail rows that day, where it was inserted
        // as 5.
        out = run("close", "link detail_num 1", "sql SELECT FDETAIL_NUM FROM t_receipt_download_task WHERE FID=9300102");
        assertTrue(out.contains("! form opened: aqap_bank_acnt_detail") && out.contains("FDETAIL_NUM=6"), out);
    }

    @Test
    void j16ByAccountAndMonthOneRowPerAccount() {
        List<String> rows = rows(run("open receipt_stats_by_ac_mon", "filter bank_version.name 9300011",
                "filter trans_date 2020-02-01 2020-02-29", "search"));
        // Gives one row per account of bank one. JB-A1 sums 4+5+2=11 details and 2+4+1=7 receipts,
        // so 7/11=63.64.
        assertEquals(2, rows.size());
        String a = rows.stream().filter(r -> r.contains("id=JB-A1_2020-02")).findFirst().orElseThrow();
        assertTrue(a.contains("detail_num=11") && a.contains("bank_login_name=JB_B1-1") && a.contains("complete_pc=63.64"), a);
    }
}
