package kd.ebg.receipt.formplugin.plugin.paramsconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.ebg.receipt.Fixtures.closedPort;
import static kd.ebg.receipt.Fixtures.save;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bankstub.BankSftpServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.utils.AESUtil;

/** The bank-login tree list and the bank-login form, driven through the form runtime as the console does. */
class ReceiptBankLoginPluginsTest {
    private static final String BANK = "ICBC_OPA";
    private static DynamicObject bank;
    private static SshServer sftp;
    private final Session session = new Session();

    @TempDir
    static Path root;

    @BeforeAll
    static void data() throws IOException {
        bank = save("aqap_bank", "number", BANK, "name", "工商银行开放平台", "enable", "1", "status", "C");
        sftp = BankSftpServer.start(root, 0, "bank", "secret", null);
    }

    @AfterAll
    static void stop() throws IOException {
        sftp.stop(true);
    }

    private List<String> shown() {
        return session.takeShown();
    }

    private static int row(ListView list, String number) {
        List<String> numbers = list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
        return numbers.indexOf(number);
    }

    @Test
    void bankTreeListKeepsLoginsWithAccountsAndOpensTheFormOfTheFocusedBank() {
        DynamicObject used = save("aqap_bank_login", "number", "BL_USED", "group", bank, "custom_id", "100000");
        save("aqap_bank_login", "number", "BL_FREE", "group", bank, "custom_id", "100000");
        save("aqap_bank_acnt", "number", "BL_ACNT", "group", bank, "bank_login", used, "custom_id", "100000");
        DynamicObject other = save("aqap_bank", "number", "BOC_NET", "name", "中国银行网银", "enable", "1", "status", "C");
        save("aqap_bank_login", "number", "BL_OTHER", "group", other, "custom_id", "100000");
        ListView list = (ListView) session.open("receipt_bank_login", Map.of());
        shown();
        assertTrue(row(list, "BL_OTHER") >= 0);
        assertFalse(list.doOperation("new"));
        assertEquals(List.of("tip: 请在左侧选择对应的银行节点。"), shown());

        list.treeNodeClick(bank.getString("id"));
        assertTrue(list.getRows().stream().allMatch(r -> BANK.equals(r.getString("group.number"))));
        assertEquals(-1, row(list, "BL_OTHER"));
        list.select(row(list, "BL_USED"), row(list, "BL_FREE"));
        assertFalse(list.doOperation("delete"));
        assertEquals(List.of("tip: 删除前置机BL_USED失败，请先删除关联的银行账号。"), shown());
        assertTrue(QueryServiceHelper.exists("aqap_bank_login", new QFilter("number", "=", "BL_FREE").toArray()));
        list.select(row(list, "BL_FREE"));
        assertTrue(list.doOperation("delete"));
        shown();
        assertEquals(-1, row(list, "BL_FREE"));
        assertTrue(row(list, "BL_USED") >= 0);

        assertTrue(list.doOperation("new"));
        FormView form = session.current();
        assertEquals("aqap_bank_login", form.getFormId());
        assertEquals(BANK, form.getModel().getDataEntity().get("group.number"));
        assertTrue(form.doOperation("save"));
        form.close();
        assertTrue(row(list, (String) form.getModel().getValue("number")) >= 0);
    }

    @Test
    void newLoginShowsTheFieldsOfItsWayRefusesABadPortAndSavesItsConfigWithTheSecretEncrypted() {
        FormView form = session.open("aqap_bank_login", Map.of("bankVersion", BANK));
        String number = (String) form.getModel().getValue("number");
        assertTrue(number.matches(BANK + "-\\d+"), number);
        String bankName = BusinessDataServiceHelper.loadSingle("aqap_bank", "name",
                new QFilter("number", "=", BANK).toArray()).getString("name");
        assertEquals(bankName + number.substring(BANK.length() + 1), form.getModel().getValue("name"));
        assertEquals("bank_login", form.getModel().getValue("receipt_achieve_way"));
        assertTrue(form.getHidden().contains("bank_ftp_ip") && !form.getHidden().contains("front_proxy_ip"));

        form.setValueText("receipt_achieve_way", "sftp", -1);
        assertTrue(form.getHidden().contains("front_proxy_ip") && !form.getHidden().contains("bank_ftp_ip"));
        form.setValueText("bank_ftp_port", "12a", -1);
        shown();
        assertFalse(form.doOperation("save"));
        assertEquals(List.of("error: 端口必须为整数。"), shown());

        form.setValueText("bank_ftp_port", "22", -1);
        form.setValueText("ftp_password", "secret", -1);
        assertTrue(form.doOperation("save"));
        Map<String, String> config = QueryServiceHelper.query("aqap_bank_login_config", "bank_config_id, bank_config_value",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("config_type", "=", "receipt")}).stream()
                .collect(Collectors.toMap(r -> r.getString("bank_config_id"), r -> String.valueOf(r.getString("bank_config_value"))));
        assertEquals(11, config.size());
        assertEquals("sftp", config.get("receipt_achieve_way"));
        assertEquals("secret", AESUtil.unencryptedDesEncrypt(config.get("ftp_password"), null));
        assertTrue(QueryServiceHelper.exists("receipt_connect_monitor", new QFilter("bank_login", "=", number).toArray()));
        assertTrue(QueryServiceHelper.exists("aqap_operation_log",
                new QFilter("message", "=", number + "新增配置项，银行SFTP端口：[22]。").toArray()));

        FormView reopened = session.open("aqap_bank_login", Map.of("pkId", form.getModel().getDataEntity().getString("id")));
        assertEquals("******", reopened.getModel().getValue("ftp_password"));
        assertEquals("22", reopened.getModel().getValue("bank_ftp_port"));
    }

    @Test
    void connectionTestReachesTheSftpServerAndReportsAWrongPasswordOrAProxyNotListening() throws IOException {
        FormView form = session.open("aqap_bank_login", Map.of("bankVersion", BANK));
        form.setValueText("receipt_achieve_way", "sftp", -1);
        form.setValueText("bank_ftp_ip", "127.0.0.1", -1);
        form.setValueText("bank_ftp_port", String.valueOf(sftp.getPort()), -1);
        form.setValueText("ftp_user_name", "bank", -1);
        form.setValueText("ftp_password", "secret", -1);
        shown();
        form.doOperation("test_connect");
        assertEquals(List.of("success: 测试连接成功。"), shown());

        form.setValueText("ftp_password", "wrong", -1);
        form.doOperation("test_connect");
        assertTrue(shown().get(0).startsWith("error: 测试连接失败，sftp连接失败，请检查IP、端口、用户名和密码"));

        int closed = closedPort();
        form.setValueText("receipt_achieve_way", "bank_login", -1);
        form.setValueText("front_proxy_ip", "127.0.0.1", -1);
        form.setValueText("front_proxy_port", String.valueOf(closed), -1);
        form.doOperation("test_connect");
        assertTrue(shown().get(0).startsWith("error: 测试连接失败，前置机代理连接失败"));
    }

    @Test
    void anUploadedPrivateKeyIsKeptForTheLoginAndLogsIntoTheSftpServer() throws Exception {
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        key.writePrivateKey(root.resolve("id.pem").toString());
        key.writePublicKey(root.resolve("id.pub").toString(), "test");
        SshServer byKey = BankSftpServer.start(root, 0, "bank", "unused", root.resolve("id.pub"));
        try {
            FormView form = session.open("aqap_bank_login", Map.of("bankVersion", BANK));
            form.setValueText("receipt_achieve_way", "sftp", -1);
            form.setValueText("bank_ftp_ip", "127.0.0.1", -1);
            form.setValueText("bank_ftp_port", String.valueOf(byKey.getPort()), -1);
            form.setValueText("ftp_user_name", "bank", -1);
            shown();
            form.click("btn_ftp_cert_path");
            assertTrue(shown().get(0).startsWith("upload asked: btn_ftp_cert_path"));
            form.upload("btn_ftp_cert_path", root.resolve("id.pem"));
            assertEquals("id.pem", form.getModel().getValue("ftp_cert_path"));
            assertTrue(form.doOperation("save"));
            assertTrue(QueryServiceHelper.exists("aqap_bank_login_cert", new QFilter[]{
                new QFilter("bank_login", "=", form.getModel().getValue("number")), new QFilter("file_name", "=", "id.pem")}));
            shown();
            form.doOperation("test_connect");
            assertEquals(List.of("success: 测试连接成功。"), shown());
        } finally {
            byKey.stop(true);
        }
    }
}
