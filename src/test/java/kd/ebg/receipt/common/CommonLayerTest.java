/*
 * Checks the receipt module's shared services against one bank with two accounts, CT001 and CT002,
 * created once in data(). Each test adds its own FINISH tasks through task() and uses its own
 * dates (May or June 2024), so tasks written by one test do not fall into another's date range.
 * The tests cover bean lookup and bank-version info, building download tasks only for missing
 * account-days, summarising a day's tasks into receipt_info, and reading a bank login's stored
 * settings into property objects. EBContext is cleared after every test, so a context set by one
 * test cannot carry over to the next.
 */
package kd.ebg.receipt.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.ebg.receipt.Fixtures.bank;
import static kd.ebg.receipt.Fixtures.config;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.AESUtil;
import kd.ebg.receipt.Fixtures;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.bank.BankReconciliationProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.BeanFactory;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.exception.EBBizException;
import kd.ebg.receipt.formplugin.pojo.bizinfo.BankVersionInfo;
import kd.ebg.receipt.formplugin.pojo.bizinfo.PropertyConfigItemInfo;
import kd.ebg.receipt.formplugin.repository.EbcBankAcntRepository;
import kd.ebg.receipt.formplugin.service.CommonService;
import kd.ebg.receipt.formplugin.service.info.BizInfoFromRedis;
import kd.ebg.receipt.formplugin.service.info.InfoService;

/** The module's common layer: bean registry, bank framework info, task building, daily summary, login config. */
class CommonLayerTest {
    /**
     * Custom id written into every task and used later to filter receipt_info rows.
     */
    private static final String TENANT = "common-test";
    /**
     * Bank version used throughout; the first test expects it to be a reconciliation bank.
     */
    private static final String BANK = "BOC_NET";
    /**
     * Filled by data() from the array that bank() returns; acnt2 is later paired with account
     * number CT002.
     */
    private static DynamicObject acnt1;
    private static DynamicObject acnt2;

    /**
     * Writes one receipt_download_task for the account on the given ISO day, with FINISH status
     * and the batch number. LocalDate.parse throws on a day string that is not yyyy-MM-dd.
     */
    private static void task(DynamicObject acnt, String day, String batchNo) {
        Fixtures.task("receipt_download_task", acnt, LocalDate.parse(day), "status", TaskStatusEnum.FINISH.getId(),
                "batch_no", batchNo);
    }

    @BeforeAll
    static void data() {
        // The two accounts sit at indexes 2 and 3 of the returned array.
        DynamicObject[] b = bank(BANK, TENANT, "CT001", "CT002");
        acnt1 = b[2];
        acnt2 = b[3];
    }

    @AfterEach
    void context() {
        // Removes the context set in configBuilderReturnsTheSettingsStoredForABankLogin, so later
        // tests start without one.
        EBContext.destroy();
    }

    /**
     * Checks that both bean lookups return one registry, which lists the shipped bank versions in
     * a fixed order and rejects unknown ids.
     */
    @Test
    void infoServiceServesTheShippedBankVersionsFromOneRegistry() {
        InfoService infoService = SpringContextUtil.getBean(InfoService.class);
        // assertSame requires the very same instance from both lookup routes, not just an equal
        // one.
        assertSame(infoService, BeanFactory.getBean(InfoService.class));
        assertTrue(infoService.getInfoGetters().get(0) instanceof BizInfoFromRedis);
        // assertEquals on lists also checks the order of the versions.
        assertEquals(List.of("ICBC_OPA", "BOC_NET", "CMB_OPA"), infoService.getBankVersionInfoList().stream()
                .map(BankVersionInfo::getBankVersionID).collect(Collectors.toList()));
        // An unknown bank version raises EBBizException instead of returning null.
        assertThrows(EBBizException.class, () -> infoService.getBankVersionInfo("NO_SUCH_BANK"));
        // The display name for the "sftp" option of receipt_achieve_way on this bank.
        assertEquals("银行SFTP", infoService.getBankLoginConfigSourceName(BANK, "receipt_achieve_way", "sftp"));
        assertTrue(infoService.getCommonBusinessConfig().getConfigItems().stream()
                .map(PropertyConfigItemInfo::getKey).anyMatch("create_task_period"::equals));
        CommonService commonService = SpringContextUtil.getBean(CommonService.class);
        assertTrue(commonService.isBankOfReconciliation(BANK));
        assertTrue(!commonService.isBankOfReconciliation("ICBC_OPA"));
    }

    /**
     * Only account-days that have no task get a new task. Running the build again over the saved
     * tasks produces nothing.
     */
    @Test
    void newTasksOnlyForTheDaysOfAnAccountWithoutOne() {
        // acnt1 already has a task on 2 May, so no new task may be built for that account and day.
        task(acnt1, "2024-05-02", "B0502");
        DownloadTaskService service = SpringContextUtil.getBean(DownloadTaskService.class);
        EbcBankAcntRepository acnts = SpringContextUtil.getBean(EbcBankAcntRepository.class);
        LocalDate start = LocalDate.of(2024, 5, 1);
        LocalDate end = LocalDate.of(2024, 5, 3);
        // A null account number fetches the existing tasks of every account of the bank in the
        // range.
        List<DownloadListTask> existing = service.findByAccNoAndBankVersionIDAndTransDateBetween(null, BANK, start, end);
        List<DynamicObject> newTasks = new ArrayList<>();
        Map<LocalDate, String> batchNos = new HashMap<>();
        // Each account with receipts adds its missing days to the same newTasks list and batchNos
        // map.
        for (DynamicObject acnt : acnts.selectByBankVersionAndHasReceipt(BANK, true)) {
            service.buildReceiptTaskDynamicObjects(existing, acnt.getString("number"), newTasks, BANK, start, end, acnt,
                    TENANT, batchNos);
        }
        // 2 accounts × 3 days (1 to 3 May inclusive) = 6, minus acnt1's existing 2 May task = 5.
        assertEquals(5, newTasks.size());
        assertTrue(newTasks.stream().noneMatch(t -> t.getLong("acc_no") == acnt1.getLong("id")
                && "2024-05-02".equals(t.getString("trans_date"))));
        // The existing task's batch number is recorded against its day.
        assertEquals("B0502", batchNos.get(LocalDate.of(2024, 5, 2)));
        // Saves all new tasks in one call, using the entity type of the first one. This needs a
        // non-empty list, which the count check above ensures.
        SaveServiceHelper.save(newTasks.get(0).getDataEntityType(), newTasks.toArray());

        // CT002 had no tasks before, so after the save it has one for each of the three days.
        List<DownloadListTask> tasks = service.findByAccNoAndBankVersionIDAndTransDateBetween("CT002", BANK, start, end);
        assertEquals(3, tasks.size());
        // Newly built tasks are saved with CREATE status.
        assertEquals(TaskStatusEnum.CREATE.getId(), tasks.get(0).getStatus());
        List<DynamicObject> again = new ArrayList<>();
        // The overload without a batch map. Every day in the range is already covered for CT002,
        // so nothing is added.
        service.buildReceiptTaskDynamicObjects(tasks, "CT002", again, BANK, start, end, acnt2, TENANT);
        assertTrue(again.isEmpty());
    }

    /**
     * Checks that the daily summary counts a day's tasks and its distinct accounts, and that a
     * second run updates the same row.
     */
    @Test
    void receiptInfoCountsTheTasksAndAccountsOfTheDay() {
        // Two tasks on 1 June for different accounts. The 2 June task lies outside the summarised
        // day.
        task(acnt1, "2024-06-01", "B0601");
        task(acnt2, "2024-06-01", "B0601");
        task(acnt1, "2024-06-02", "B0602");
        LocalDate day = LocalDate.of(2024, 6, 1);
        // Picks the summary row by tenant and day.
        QFilter[] dayOfBank = {new QFilter("custom_id", "=", TENANT), new QFilter("trans_date", "=", day)};
        // First run, with a null batch number, creates the row for 1 June.
        ReceiptCommonAipUtil.handleReceiptInfo(TENANT, BANK, null, day, true);
        DynamicObject info = BusinessDataServiceHelper.loadSingle("receipt_info",
                "bank_version, batch_no, task_num, receipt_acnt_num", dayOfBank);
        // Only the two 1 June tasks are counted; the 2 June task is left out.
        assertEquals(2, info.getInt("task_num"));
        assertEquals(2, info.getInt("receipt_acnt_num"));
        // The batch number comes from the day's tasks, because none was passed in.
        assertEquals("B0601", info.getString("batch_no"));
        assertEquals(BANK, info.getString("bank_version.number"));

        // A second 1 June task for acnt1, so the day now has three tasks across two accounts.
        task(acnt1, "2024-06-01", "B0601");
        ReceiptCommonAipUtil.handleReceiptInfo(TENANT, BANK, "B0601", day, true);
        DynamicObject[] infos = BusinessDataServiceHelper.load("receipt_info", "task_num, receipt_acnt_num", dayOfBank);
        // The rerun updates the existing row instead of adding a second one.
        assertEquals(1, infos.length);
        assertEquals(3, infos[0].getInt("task_num"));
        // acnt1 appears twice but counts once: the accounts are acnt1 and acnt2, so 2.
        assertEquals(2, infos[0].getInt("receipt_acnt_num"));
    }

    /**
     * Checks that stored login settings are converted into typed property objects, including
     * decryption and empty-to-null handling.
     */
    @Test
    void configBuilderReturnsTheSettingsStoredForABankLogin() {
        // Settings are stored under login BOC_NET-1. The password is stored AES-encrypted and the
        // cert path as an empty string.
        config(BANK + "-1", BANK, "receipt_achieve_way", "sftp", "bank_ftp_ip", "localhost", "bank_ftp_port", "2222",
                "ftp_user_name", "bank", "ftp_password", AESUtil.encrypt("secret"), "ftp_cert_path", "",
                "isSupportReconciliation", "false");
        // The tenant and bank in the context are set before buildConfig reads the login's
        // settings.
        EBContext.setContext(EBContext.builder().customID(TENANT).bankVersionID(BANK).build());
        BankFtpProperties ftp = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, BANK + "-1");
        assertEquals("sftp", ftp.getReceiptAchieveWay());
        assertEquals("localhost", ftp.getBankFtpIP());
        // The stored string "2222" comes back as an int port.
        assertEquals(2222, ftp.getBankFtpPort());
        assertEquals("bank", ftp.getUserName());
        // The encrypted stored value is decrypted back to plain text.
        assertEquals("secret", ftp.getPassword());
        // The empty stored cert path comes back as null.
        assertNull(ftp.getCertPath());
        BankReconciliationProperties reconciliation = (BankReconciliationProperties) EBConfigBuilder.getInstance()
                .buildConfig(BankReconciliationProperties.class, BANK + "-1");
        // The reconciliation flag stays a string, not a boolean.
        assertEquals("false", reconciliation.getIsSupportReconciliation());
    }
}
