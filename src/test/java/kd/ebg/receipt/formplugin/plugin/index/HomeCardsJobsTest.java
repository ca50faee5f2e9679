/*
 * Opens the receipt home page and its statistics cards through a console, and checks the rendered
 * text against fixed rows inserted once in data(). Those rows are six download tasks for one bank
 * login, five on 9 February 2021 and one on 8 February, plus receipt_info rows for both days.
 * Ranges are limited to seven days, and a tip appears when a range is longer. The default range
 * ends yesterday. line() reads the last rendered line with a given prefix, so each assertion sees
 * the latest render.
 */
package kd.ebg.receipt.formplugin.plugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import console.Console;

/** The home-page cards, opened over the home page through the console, on the tasks of 3 to 9 February 2021. */
class HomeCardsJobsTest {
    private final Console console = new Console();

    @BeforeAll
    static void data() {
        // @BeforeAll runs statically, so it needs its own console rather than the instance field.
        Console c = new Console();
        c.execute("sql INSERT INTO t_aqap_bank (FID,FNUMBER,FNAME) VALUES (9500011,'JBH_B1','Home bank')");
        c.execute("sql INSERT INTO t_aqap_bank_login (FID,FNUMBER,FGROUP,FCUSTOM_ID) VALUES (9500021,'JBH_B1-1',9500011,"
                + "'100000')");
        // On 9 February there are three status '11' rows, one '6' and one '0'. The single 8
        // February row is status '11'.
        c.execute("sql INSERT INTO t_receipt_download_task (FID,FBANK_VERSION,FBANK_LOGIN,FTRANS_DATE,FCUSTOM_ID,"
                + "FSTATUS,FDETAIL_FLAG,FDETAIL_NUM,FRECEIPT_NUM,FMATCH_NUM,FUPLOAD_NUM) VALUES "
                + "(9500101,9500011,9500021,'2021-02-09','100000','11','1',10,8,8,8),"
                + "(9500102,9500011,9500021,'2021-02-09','100000','11','1',4,4,4,4),"
                + "(9500103,9500011,9500021,'2021-02-09','100000','11','1',2,2,2,2),"
                + "(9500104,9500011,9500021,'2021-02-09','100000','6','1',5,0,0,0),"
                + "(9500105,9500011,9500021,'2021-02-09','100000','0','0',0,0,0,0),"
                + "(9500106,9500011,9500021,'2021-02-08','100000','11','1',6,5,5,5)");
        // For 9 February: 5 receipt accounts and 5 tasks; for 8 February: 1 and 1.
        c.execute("sql INSERT INTO t_receipt_info (FID,FBANK_VERSION,FTRANS_DATE,FCUSTOM_ID,FRECEIPT_ACNT_NUM,FTASK_NUM) "
                + "VALUES (9500201,9500011,'2021-02-09','100000',5,5),(9500202,9500011,'2021-02-08','100000',1,1)");
    }

    private String run(String... lines) {
        return Arrays.stream(lines).map(console::execute).collect(Collectors.joining());
    }

    /**
     * Takes the text from the last occurrence of the prefix up to the next newline. If the prefix
     * or the newline is missing, the index is -1 and substring throws.
     */
    private static String line(String out, String start) {
        String last = out.substring(out.lastIndexOf(start));
        return last.substring(0, last.indexOf('\n'));
    }

    @Test
    void j17TaskHealthBoardMarksTheAbnormalDayAndDrillsDown() {
        // 3 to 9 February is seven days inclusive, the largest span allowed.
        String out = run("open receipt_home", "open receipt_task_stats", "set startdate 2021-02-03",
                "set enddate 2021-02-09");
        // Row 0 is 9 February: three status '11' rows give success_task_num=3 and one '6' row
        // gives fail_task_num=1, so the day is shown as 异常.
        assertTrue(line(out, "    0 ").contains("trans_date=2021-02-09") && line(out, "    0 ").contains("task_status=异常")
                && line(out, "    0 ").contains("success_task_num=3") && line(out, "    0 ").contains("fail_task_num=1"));
        assertTrue(line(out, "    1 ").contains("task_status=正常"));
        // One abnormal day in the range gives an error count of 1, shown in red.
        assertEquals("  label error_count: 1 {fc=red}", line(out, "  label error_count"));
        // Drilling into row 0's fail count opens the task list filtered to status 6 on that day.
        out = run("link fail_task_num 0");
        assertTrue(out.contains("! form opened: receipt_download_task") && out.contains("status=6")
                && out.contains("trans_date=2021-02-09") && out.contains("rows 1 of 1"), out);
        out = run("close", "click label_receipt_stats");
        // The stats list filter starts at midnight of the range's first day.
        assertTrue(out.contains("trans_date_start=2021-02-03 00:00:00") && out.contains("rows 2 of 2"), out);
        out = run("close", "set startdate 2021-01-31", "set enddate 2021-02-08");
        // 31 January to 8 February is nine days. split with limit -1 keeps trailing empty parts,
        // so a tip at the very end is still counted, and the tip must appear exactly once.
        assertEquals(1, out.split("! tip: 时间跨度不允许超过7天。", -1).length - 1, out);
    }

    @Test
    void j18QuantityAndCompletenessChartsPerDay() {
        String out = run("open receipt_home", "open receipt_statistics", "set startdate 2021-02-03",
                "set enddate 2021-02-09");
        // The x axis lists each of the seven days.
        assertEquals("  chart histogramchartap: [2021-02-03, 2021-02-04, 2021-02-05, 2021-02-06, 2021-02-07, 2021-02-08, "
                + "2021-02-09]", line(out, "  chart histogramchartap:"));
        // For 9 February, details 10+4+2+5+0=21 and receipts 8+4+2+0+0=14. For 8 February, 6 and
        // 5. Uploads equal receipts on both days, giving 100.00.
        assertTrue(out.endsWith("    上传率 [0, 0, 0, 0, 0, 100.00, 100.00]\n")
                && out.contains("    交易明细数 [0, 0, 0, 0, 0, 6, 21]\n    回单数 [0, 0, 0, 0, 0, 5, 14]"), out);
        // 1 to 8 February is eight days, one over the limit.
        assertTrue(run("set startdate 2021-02-01", "set enddate 2021-02-08").contains("! tip: 时间跨度不允许超过7天。"));
        out = run("open receipt_num_statistics", "set startdate 2021-02-03", "set enddate 2021-02-09");
        assertTrue(out.contains("    回单数 [0, 0, 0, 0, 0, 5, 14]\n"), out);
    }

    @Test
    void theDefaultWeekRunsFromTheStartOfItsFirstDayThroughYesterday() {
        // Depends on today's date: the default range runs from six days before yesterday through
        // yesterday.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        String out = run("open receipt_home", "open receipt_task_stats", "click label_receipt_stats");
        assertTrue(out.contains("trans_date_start=" + yesterday.minusDays(6) + " 00:00:00"), out);
        out = run("close", "close", "open receipt_statistics", "set enddate " + yesterday);
        // The expected axis is the seven dates in ascending order, in List.toString form.
        assertEquals("  chart histogramchartap: " + IntStream.rangeClosed(0, 6).mapToObj(i -> yesterday.minusDays(6 - i))
                .toList(), line(out, "  chart histogramchartap:"));
    }

    @Test
    void j19OneDayTaskCounters() {
        // The five 9 February tasks split 3 success, 1 fail and 1 running. The account count of 5
        // matches the receipt_info row.
        String out = run("open receipt_home", "open receipt_task_statistics", "set trans_date 2021-02-09");
        assertTrue(out.endsWith("  label fail_task_num: 1\n  label receipt_acnt_count: 5\n  label runing_task_num: 1\n"
                + "  label success_task_num: 3\n  label task_num_count: 5\n"), out);
    }
}
