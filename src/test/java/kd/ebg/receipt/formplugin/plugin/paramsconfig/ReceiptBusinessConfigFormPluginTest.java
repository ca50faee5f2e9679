package kd.ebg.receipt.formplugin.plugin.paramsconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import bankstub.OpenApiTokenServer;
import kd.ebg.receipt.Fixtures;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The global receipt business parameters form through the form runtime, as the console drives it. */
class ReceiptBusinessConfigFormPluginTest {
    private final Session session = new Session();

    private FormView open() {
        FormView form = session.open("receipt_business_config", Map.of());
        session.takeShown();
        return form;
    }

    private List<String> save(FormView form) {
        form.itemClick("tbmain", "bar_save_true");
        return session.takeShown();
    }

    private static String stored(String key) {
        List<DynamicObject> rows = QueryServiceHelper.query("aqap_object_properties", "attr_value",
                new QFilter[]{new QFilter("object_id", "=", "common_business"), new QFilter("attr_key", "=", key)});
        assertEquals(1, rows.size());
        return rows.get(0).getString("attr_value");
    }

    @Test
    void parametersAreCheckedShownByTheirRulesAndStoredOneRowEach(@TempDir Path dir) throws Exception {
        Fixtures.save("aqap_object_properties", "object_id", "common_business", "object_name", "receipt", "attr_key",
                "isUseOpenApi", "attr_value", "false", "custom_id", "200000");
        FormView form = open();
        assertEquals("7", form.getModel().getValue("create_task_period"));
        assertTrue(form.getHidden().containsAll(List.of("cosmic_app_id", "baritemap", "receiptemail", "private_cert")));
        form.setValueText("create_task_period", "0", -1);
        assertEquals(List.of("tip: 自动创建回单任务天数必须填写大于0并且小于等于90的正整数。"), save(form));
        form.setValueText("create_task_period", "30", -1);
        form.setValueText("receiptmobile", "13800000000;123", -1);
        assertEquals(List.of("error: 第2个手机号不正确，请录入正确的手机号。"), save(form));
        form.setValueText("receiptAlert", "email", -1);
        form.setValueText("receiptemail", "ops@example.com;ops-at-example", -1);
        assertEquals(List.of("error: 第2个邮箱地址不正确，请录入正确的邮箱地址。"), save(form));
        assertTrue(form.getHidden().contains("receiptmobile") && !form.getHidden().contains("receiptemail"));

        form.setValueText("receiptemail", "ops@example.com", -1);
        form.setValueText("receipt_file_upload_way", "open_api", -1);
        form.setValueText("isUseOpenApi", "false", -1);
        form.setValueText("cosmic_app_securet", "s3cret", -1);
        form.setValueText("is_open_eves_key", "on", -1);
        assertFalse(form.getHidden().contains("cosmic_app_id") || form.getHidden().contains("btn_private_cert"));
        form.click("btn_private_cert");
        assertTrue(session.takeShown().get(0).startsWith("upload asked: btn_private_cert"));
        Path key = Files.writeString(dir.resolve("eves.key"), "-----BEGIN PRIVATE KEY-----");
        form.upload("btn_private_cert", key);
        assertEquals(List.of("success: 保存成功。"), save(form));
        assertEquals("30", stored("create_task_period"));
        assertEquals("s3cret", stored("cosmic_app_securet"));
        assertEquals("eves.key", stored("private_cert"));
        assertEquals("open_api", stored("receipt_file_upload_way"));
        assertTrue(QueryServiceHelper.exists("aqap_object_properties", new QFilter("custom_id", "=", "200000").toArray()));
        assertEquals(1, QueryServiceHelper.query("aqap_bank_login_cert", "content", new QFilter[]{
                new QFilter("bank_login", "=", "business_eves"), new QFilter("file_name", "=", "eves.key")}).size());

        form = open();
        assertEquals("******", form.getModel().getValue("cosmic_app_securet"));
        assertEquals("email", form.getModel().getValue("receiptAlert"));
        assertEquals("open_api", form.getModel().getValue("receipt_file_upload_way"));
        form.setValueText("create_task_period", "45", -1);
        save(form);
        assertEquals("45", stored("create_task_period"));
        assertEquals("s3cret", stored("cosmic_app_securet"));
        assertEquals(1, QueryServiceHelper.query("aqap_operation_log", "message", new QFilter("message", "=",
                "更新回单参数-配置项，自动创建回单任务天数：[30] -> [45]。").toArray()).size());
    }

    @Test
    void theCredentialsTestAsksTheTokenEndpointsForBothTokens() throws Exception {
        HttpServer server = OpenApiTokenServer.start(0, "receipt-app", "s3cret", "ebg_admin");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("cosmic.app.token.url", base + "/api/getAppToken.do");
        System.setProperty("cosmic.access.token.url", base + "/api/login.do");
        try {
            FormView form = open();
            form.setValueText("isUseOpenApi", "false", -1);
            form.setValueText("cosmic_api_url", base, -1);
            form.setValueText("cosmic_app_securet", "s3cret", -1);
            form.setValueText("cosmic_user_name", "ebg_admin", -1);
            form.setValueText("cosmic_app_id", null, -1);
            form.itemClick("tbmain", "baritemap");
            assertEquals(List.of("tip: 测试连接失败，未配置苍穹开放平台appId。"), session.takeShown());
            form.setValueText("cosmic_app_id", "receipt-app", -1);
            form.itemClick("tbmain", "baritemap");
            assertEquals(List.of("success: 测试连接成功。"), session.takeShown());
            form.setValueText("cosmic_user_name", "nobody", -1);
            form.itemClick("tbmain", "baritemap");
            assertTrue(session.takeShown().get(0).startsWith("tip: 测试连接失败，错误信息：获取AccessToken"));
            form.setValueText("cosmic_app_securet", "wrong", -1);
            form.itemClick("tbmain", "baritemap");
            assertTrue(session.takeShown().get(0).startsWith("tip: 测试连接失败，错误信息：获取AppToken"));
        } finally {
            System.clearProperty("cosmic.app.token.url");
            System.clearProperty("cosmic.access.token.url");
            server.stop(0);
        }
    }
}
