/*
 * Drives receipt tasks end to end through ReceiptTaskUtils.doReceiptTaskByTaskId against a local
 * HTTP front proxy and a local SFTP server, both serving folders under a temp directory. Each call
 * is expected to move a task one status on: create to downloaded, downloaded to checked, checked
 * to finish. A system property set per test decides whether results are asserted right after each
 * call or polled for, by watching the task row and its claim key. Every test builds its own bank,
 * login, settings and tasks through Fixtures, with distinct bank and account numbers so the tests
 * do not see each other's rows.
 */
package kd.ebg.receipt.business.receipt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.ebg.receipt.Fixtures.bank;
import static kd.ebg.receipt.Fixtures.bankFolder;
import static kd.ebg.receipt.Fixtures.config;
import static kd.ebg.receipt.Fixtures.save;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bankstub.BankSftpServer;
import bankstub.FrontProxyServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.utils.AESUtil;
import kd.ebg.receipt.Fixtures;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.impl.task.DownLoadTask;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.formplugin.plugin.task.ReceiptTaskUtils;

/** The receipt task engine run through ReceiptTaskUtils against the front-proxy and bank SFTP stand-ins. */
class TaskEngineTest {
    /**
     * Transaction day of the tasks, details and receipt folders, except the batch-check test,
     * which uses today; bankFolder names each folder after it in yyyyMMdd form.
     */
    private static final LocalDate DAY = LocalDate.of(2024, 5, 10);
    /**
     * Key made from the current tenant; the first and batch tests set it to true and assert
     * straight after each call, the pooled tests set false and poll, and stop clears it.
     */
    private static final String SYNC = RequestContext.get().getTenantId() + "_isAsyncDownload_receipt";

    @TempDir
    static Path tmp;
    private static HttpServer proxy;
    private static SshServer sftp;

    /** A bank login of its own bank with its receipt settings; returns a CREATE task of account accNo on DAY. */
    private static long task(String bankNo, String accNo, String... config) {
        // Bank bankNo gets login bankNo-1 and account accNo, and the settings are stored for that
        // login under bank version bankNo as id/value pairs.
        DynamicObject[] b = bank(bankNo, RequestContext.get().getTenantId(), accNo);
        config(bankNo + "-1", bankNo, config);
        return Fixtures.task("receipt_download_task", b[2], DAY, "status", TaskStatusEnum.CREATE.getId(),
                "batch_no", "B1").getLong("id");
    }

    /**
     * A transaction detail on DAY with counterparty account 6222001; the first test matches
     * receipts to it by serialNo, the pooled test's rule by ref.
     */
    private static DynamicObject transDetail(String accNo, String amount, String cdFlag, String serialNo, String ref) {
        return save("aqap_bd_detailinfo", "acc_no", accNo, "opp_acc_no", "6222001", "trans_date",
                Date.valueOf(DAY), "amount", new BigDecimal(amount), "cd_flag", cdFlag, "serial_no", serialNo,
                "biz_ref_no", ref);
    }

    private static DynamicObject load(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "receipt_download_task");
    }

    /**
     * Receipt rows of the task keyed by file name in a TreeMap, so keys come out in alphabetical
     * order and the keySet assertion does not depend on load order.
     */
    private static Map<String, DynamicObject> receipts(long taskId) {
        Map<String, DynamicObject> byFile = new TreeMap<>();
        Arrays.stream(BusinessDataServiceHelper.load("receipt_detail", null,
                new QFilter("refid", "=", String.valueOf(taskId)).toArray())).forEach(r -> byFile.put(r.getString("file_name"), r));
        return byFile;
    }

    @BeforeAll
    static void servers() throws Exception {
        // Files fetched by the tasks land under the temp directory through the file.dir property.
        System.setProperty("file.dir", tmp.resolve("files").toString());
        // The proxy serves tmp/proxy, so a front_proxy_path of /bank reads tmp/proxy/bank; port 0
        // picks a free port, read back when the settings are written.
        proxy = FrontProxyServer.start(Files.createDirectories(tmp.resolve("proxy")), 0);
        // SFTP root tmp/sftp with user bank, so ftp_path /out maps to tmp/sftp/out.
        sftp = BankSftpServer.start(tmp.resolve("sftp"), 0, "bank", "secret", null);
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.stop(0);
        sftp.stop();
        System.clearProperty("file.dir");
        System.clearProperty(SYNC);
    }

    @Test
    void threeRunsBringATaskFromCreateToFinishThroughTheFrontProxy() throws Exception {
        // Three receipts for ENG001; only r1 and r2 get a transaction detail with the same serial
        // number, r3 has none.
        bankFolder(tmp.resolve("proxy/bank"), "ENG001", DAY, "[{file:'r1.pdf',accNo:'ENG001',oppAccNo:'6222001',"
                + "transDate:'2024-05-10',amount:'100',cdFlag:'D',serialNo:'S1'},{file:'r2.pdf',accNo:'ENG001',"
                + "oppAccNo:'6222001',transDate:'2024-05-10',amount:250.5,cdFlag:'C',serialNo:'S2'},{file:'r3.pdf',"
                + "accNo:'ENG001',oppAccNo:'6222001',transDate:'2024-05-10',amount:9.99,cdFlag:'D',serialNo:'S3'}]",
                "r1.pdf", "r2.pdf", "r3.pdf");
        DynamicObject detail1 = transDetail("ENG001", "100.00", "D", "S1", null);
        transDetail("ENG001", "250.50", "C", "S2", null);
        long taskId = task("ENG_PROXY", "ENG001", "receipt_achieve_way", "bank_login", "front_proxy_ip", "127.0.0.1",
                "front_proxy_port", String.valueOf(proxy.getAddress().getPort()), "front_proxy_path", "/bank");
        System.setProperty(SYNC, "true");
        ReceiptTaskUtils utils = new ReceiptTaskUtils();

        // First run downloads: three receipt rows stored, none uploaded yet.
        utils.doReceiptTaskByTaskId(taskId);
        DynamicObject task = load(taskId);
        assertEquals(TaskStatusEnum.DOWNLOADED.getId(), task.getInt("status"));
        assertEquals(3, task.getInt("receipt_num"));
        Map<String, DynamicObject> receipts = receipts(taskId);
        assertEquals("[r1.pdf, r2.pdf, r3.pdf]", receipts.keySet().toString());
        assertEquals("ENG001", receipts.get("r2.pdf").getString("acc_no.number"));
        assertEquals(UploadStatusEnum.UN_UPLOAD.getId(), receipts.get("r2.pdf").getInt("upload_flag"));

        // Second run checks: two details are counted and defect_type holds a single space.
        utils.doReceiptTaskByTaskId(taskId);
        task = load(taskId);
        assertEquals(TaskStatusEnum.CHECKED.getId(), task.getInt("status"));
        assertEquals(2, task.getInt("detail_num"));
        assertEquals(" ", task.getString("defect_type"));

        // Third run matches and uploads: two receipts matched, all three uploaded, the unmatched
        // r3 included.
        utils.doReceiptTaskByTaskId(taskId);
        task = load(taskId);
        assertEquals(TaskStatusEnum.FINISH.getId(), task.getInt("status"));
        assertEquals(2, task.getInt("match_num"));
        assertEquals(3, task.getInt("upload_num"));
        assertTrue(task.getLong("complete_time") > 0);
        receipts = receipts(taskId);
        assertEquals(MatchStatusEnum.SUCCESS.getId(), receipts.get("r1.pdf").getInt("match_flag"));
        assertEquals(MatchStatusEnum.SUCCESS.getId(), receipts.get("r2.pdf").getInt("match_flag"));
        assertEquals(MatchStatusEnum.FAIL.getId(), receipts.get("r3.pdf").getInt("match_flag"));
        // An unmatched receipt still gets a key joined by underscores from account, counterparty,
        // day, amount, direction and serial.
        assertEquals("ENG001_6222001_20240510_9.99_D_S3", receipts.get("r3.pdf").getString("detail_no"));
        assertEquals(UploadStatusEnum.UPLOAD_SUCCESS.getId(), receipts.get("r3.pdf").getInt("upload_flag"));
        DynamicObject matched = BusinessDataServiceHelper.loadSingle(detail1.getLong("id"), "aqap_bd_detailinfo");
        // The matched detail gets the same form of key, with the amount written 100.00 though the
        // JSON gave 100, and points to the downloaded file, whose bytes must equal the bank's
        // r1.pdf.
        assertEquals("ENG001_6222001_20240510_100.00_D_S1", matched.getString("receipt_no"));
        assertArrayEquals("receipt r1.pdf".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(Paths.get(matched.getString("receipt_file"))));

        // A fourth call on a finished task is expected to throw ReceiptException.
        assertThrows(ReceiptException.class, () -> utils.doReceiptTaskByTaskId(taskId));
    }

    @Test
    void pooledRunsDownloadFromTheBankSftpAndMatchByACustomRule() throws Exception {
        // Two SFTP receipts of the same amount 10, told apart only by bankRef R-1 and R-2.
        bankFolder(tmp.resolve("sftp/out"), "ENG002", DAY, "[{file:'s1.pdf',accNo:'ENG002',amount:10,bankRef:'R-1',"
                + "serialNo:'X'},{file:'s2.pdf',accNo:'ENG002',amount:10,bankRef:'R-2',serialNo:'Y'}]", "s1.pdf", "s2.pdf");
        // Details carry biz refs R-1 and R-3, so only s1 has a partner.
        transDetail("ENG002", "10.00", "D", "other", "R-1");
        transDetail("ENG002", "10.00", "D", "other", "R-3");
        // A rule for bank version ENG_SFTP matching on accNo, Amount and refNo, where refNo pairs
        // the receipt's bankRef with the detail's bizRefNo.
        DynamicObject rule = save("receipt_bd_match_rule", "number", "define", "bank_version", "ENG_SFTP",
                "match_rule", "accNo-Amount-refNo", "trans_type", "0", "status", "A");
        save("receipt_bd_match_param", "number", "refNo", "receipt_param", "bankRef", "detail_param", "bizRefNo",
                "ref_id", rule.getString("id"), "status", "A");
        // The stored password is the AESUtil-encrypted form, not the plain one the SFTP server
        // checks.
        long taskId = task("ENG_SFTP", "ENG002", "receipt_achieve_way", "sftp", "bank_ftp_ip", "127.0.0.1",
                "bank_ftp_port", String.valueOf(sftp.getPort()), "ftp_user_name", "bank",
                "ftp_password", AESUtil.encrypt("secret"), "ftp_path", "/out");
        System.setProperty(SYNC, "false");
        ReceiptTaskUtils utils = new ReceiptTaskUtils();

        // Each call is followed by a poll of at most 200 × 50 ms = 10 s; the claim key is awaited
        // as well because a call made while it is still set would be refused by preTask.
        int[] steps = {TaskStatusEnum.DOWNLOADED.getId(), TaskStatusEnum.CHECKED.getId(), TaskStatusEnum.FINISH.getId()};
        for (int step : steps) {
            utils.doReceiptTaskByTaskId(taskId);
            // done when the step's status is written and the task released
            for (int i = 0; i < 200 && (load(taskId).getInt("status") != step
                    || CosmicCache.get("ebg_download_" + taskId + "_lock") != null); i++) {
                Thread.sleep(50);
            }
            // exp_msg serves as the assertion message, showing why a step did not land.
            assertEquals(step, load(taskId).getInt("status"), load(taskId).getString("exp_msg"));
        }
        DynamicObject task = load(taskId);
        assertEquals(2, task.getInt("receipt_num"));
        assertEquals(1, task.getInt("match_num"));
        // receipt_no follows the custom rule's order: account, amount, then the bank ref.
        assertEquals("ENG002_10.00_R-1", receipts(taskId).get("s1.pdf").getString("receipt_no"));
        assertEquals(MatchStatusEnum.FAIL.getId(), receipts(taskId).get("s2.pdf").getInt("match_flag"));
    }

    @Test
    void aPooledCheckOfTodaysTaskOfABatchBankRuns() throws Exception {
        // A login with is_batch_download set to true and a task of today already downloaded, so
        // the next step is the check.
        DynamicObject[] b = bank("ENG_TODAY", RequestContext.get().getTenantId(), "ENG007");
        config("ENG_TODAY-1", "ENG_TODAY", "is_batch_download", "true");
        long taskId = Fixtures.task("receipt_download_task", b[2], LocalDate.now(), "status",
                TaskStatusEnum.DOWNLOADED.getId()).getLong("id");
        System.setProperty(SYNC, "false");

        // Dated today rather than DAY, this task must still be checked through the pooled path.
        new ReceiptTaskUtils().doReceiptTaskByTaskId(taskId);
        for (int i = 0; i < 200 && (load(taskId).getInt("status") != TaskStatusEnum.CHECKED.getId()
                || CosmicCache.get("ebg_download_" + taskId + "_lock") != null); i++) {
            Thread.sleep(50);
        }
        assertEquals(TaskStatusEnum.CHECKED.getId(), load(taskId).getInt("status"));
    }

    @Test
    void aBatchRunDownloadsEveryFreeTaskOfTheLoginAndDayAndFailsTheOneWhoseFolderIsMissing() throws Exception {
        // Task on ENG003, whose folder under the proxy path /batch is never created.
        long missing = task("ENG_BATCH", "ENG003", "receipt_achieve_way", "bank_login", "front_proxy_ip", "127.0.0.1",
                "front_proxy_port", String.valueOf(proxy.getAddress().getPort()), "front_proxy_path", "/batch",
                "is_batch_download", "true");
        DynamicObject other = load(missing);
        // A second account on the same bank version and login, so its task matches the batch
        // query.
        DynamicObject acnt = save("aqap_bank_acnt", "number", "ENG004", "group", other.get("bank_version"),
                "bank_login", other.get("bank_login"), "custom_id", other.getString("custom_id"));
        long found = Fixtures.task("receipt_download_task", acnt, DAY, "status", TaskStatusEnum.CREATE.getId())
                .getLong("id");
        // Only ENG004 gets a folder with a receipt.
        bankFolder(tmp.resolve("proxy/batch"), "ENG004", DAY, "[{file:'b1.pdf',accNo:'ENG004',amount:1}]", "b1.pdf");
        // A third task, ENG005, on the same login and day, also in create status.
        long busy = Fixtures.task("receipt_download_task", save("aqap_bank_acnt", "number", "ENG005", "group",
                other.get("bank_version"), "bank_login", other.get("bank_login"), "custom_id",
                other.getString("custom_id")), DAY, "status", TaskStatusEnum.CREATE.getId()).getLong("id");
        ReceiptHandlerRequest running = new ReceiptHandlerRequest();
        running.setTaskId(busy);
        DownLoadTask download = new DownLoadTask(running);
        // Holds busy's claim while the batch runs, so the batch loop fails to claim it and skips
        // it.
        assertTrue(download.preTask());
        System.setProperty(SYNC, "true");

        // Running found covers all three tasks, and the call throws with the failure of missing.
        assertThrows(ReceiptException.class, () -> new ReceiptTaskUtils().doReceiptTaskByTaskId(found));
        // Gives back busy's claim and the context the held preTask installed.
        download.afterTask();
        // busy is untouched, found is downloaded with one receipt, and missing is failed with a
        // message naming its folder and redo at 1.
        assertEquals(TaskStatusEnum.CREATE.getId(), load(busy).getInt("status"));
        assertEquals(TaskStatusEnum.DOWNLOADED.getId(), load(found).getInt("status"));
        assertEquals(1, load(found).getInt("receipt_num"));
        DynamicObject task = load(missing);
        assertEquals(TaskStatusEnum.FAILED.getId(), task.getInt("status"));
        assertTrue(task.getString("exp_msg").contains("/batch/ENG003/20240510"), task.getString("exp_msg"));
        assertEquals(1, task.getInt("redo"));
    }
}
