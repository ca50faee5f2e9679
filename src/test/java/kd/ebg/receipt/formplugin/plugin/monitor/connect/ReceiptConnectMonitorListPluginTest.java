/*
 * Exercises the receipt connection monitor list with three monitored logins on the ICBC_OPA
 * version. MON_UP points at an open socket, MON_DOWN at closedPort(), and MON_GONE also at
 * closedPort() but has no aqap_bank_login record. Testing the selected channels sets each row's
 * status to 1 or 0 and shows one message per row. Deleting is refused while a record's login still
 * exists and succeeds for the record of the missing login. Both operations first show a tip when
 * nothing is selected.
 */
package kd.ebg.receipt.formplugin.plugin.monitor.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.ebg.receipt.Fixtures.closedPort;
import static kd.ebg.receipt.Fixtures.config;
import static kd.ebg.receipt.Fixtures.save;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.Session;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The receipt connection monitor list, driven through the form runtime as the console does. */
class ReceiptConnectMonitorListPluginTest {
    private final Session session = new Session();

    /** A monitored bank login whose receipts come through a front proxy at the port. */
    private static void monitored(String login, boolean exists, int port) {
        // With exists false no login record is saved, but the config and monitor record still are.
        if (exists) {
            save("aqap_bank_login", "number", login, "custom_id", "100000");
        }
        config(login, null, "receipt_achieve_way", "bank_login", "front_proxy_ip", "127.0.0.1", "front_proxy_port",
                String.valueOf(port));
        save("receipt_connect_monitor", "bank_version", "ICBC_OPA", "bank_login", login, "custom_id", "100000",
                "enable", "1");
    }

    /**
     * Index of the row for the login in the list's current rows, or -1 when absent.
     */
    private static int row(ListView list, String login) {
        return list.getRows().stream().map(r -> r.getString("bank_login")).collect(Collectors.toList()).indexOf(login);
    }

    @Test
    void testsTheSelectedChannelsAndDeletesOnlyRecordsOfRemovedLogins() throws IOException {
        int closed = closedPort();
        try (ServerSocket proxy = new ServerSocket(0)) {
            monitored("MON_UP", true, proxy.getLocalPort());
            monitored("MON_DOWN", true, closed);
            monitored("MON_GONE", false, closed);
            ListView list = (ListView) session.open("receipt_connect_monitor", Map.of());
            // Drops the form-opened message so later checks see only their own messages.
            session.takeShown();
            list.doOperation("test_connect");
            assertEquals(List.of("tip: 请选择要执行的数据。"), session.takeShown());

            list.select(row(list, "MON_UP"), row(list, "MON_DOWN"));
            list.doOperation("test_connect");
            List<String> shown = session.takeShown();
            // The first message belongs to MON_UP's successful connection, the second to
            // MON_DOWN's failure.
            assertEquals("success: 测试连接成功。", shown.get(0));
            assertTrue(shown.get(1).startsWith("error: "), shown.get(1));
            // A passed test stores status "1" and a failed one "0".
            assertEquals("1", list.getRows().get(row(list, "MON_UP")).getString("status"));
            assertEquals("0", list.getRows().get(row(list, "MON_DOWN")).getString("status"));
        }
        // The socket is closed by now; the same list view is still the current form.
        ListView list = (ListView) session.current();
        assertFalse(list.doOperation("delete"));
        assertEquals(List.of("tip: 请选择要执行的数据。"), session.takeShown());
        list.select(row(list, "MON_UP"));
        // MON_UP's login still exists, so deleting its monitor record is refused.
        assertFalse(list.doOperation("delete"));
        assertEquals(List.of("tip: 前置机MON_UP仍在使用，不能删除其连接监控记录。"), session.takeShown());
        list.select(row(list, "MON_GONE"));
        assertTrue(list.doOperation("delete"));
        assertEquals(List.of("success: deleted 1"), session.takeShown());
        // The MON_GONE record is gone from storage, not only from the list.
        assertFalse(QueryServiceHelper.exists("receipt_connect_monitor", new QFilter("bank_login", "=", "MON_GONE").toArray()));

        // The setting operation opens the monitor settings form in EDIT state.
        list.doOperation("test_connect_setting");
        assertEquals(List.of("form opened: receipt_c_monitor_setting EDIT {}"), session.takeShown());
    }
}
