package kd.ebg.receipt.formplugin.plugin.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static kd.ebg.receipt.Fixtures.config;
import static kd.ebg.receipt.Fixtures.save;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bankstub.BankSftpServer;
import bankstub.FrontProxyServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.ebg.egf.common.utils.AESUtil;

/** Browsing a bank login's front-proxy or SFTP folder from the bank-login form, through the form runtime. */
class RemoteFolderTreePluginsTest {
    @TempDir
    static Path root;
    private static HttpServer proxy;
    private static SshServer sftp;
    private static String proxyLogin;
    private static String sftpLogin;
    private static DynamicObject bank;
    private final Session session = new Session();

    private static String login(DynamicObject bank, String number, String... config) {
        DynamicObject login = save("aqap_bank_login", "number", number, "group", bank, "custom_id", "100000");
        config(number, null, config);
        return login.getString("id");
    }

    @BeforeAll
    static void servers() throws IOException {
        Files.createDirectories(root.resolve("r/2025/12"));
        Files.createDirectories(root.resolve("r/2024"));
        for (int day = 1; day <= 11; day++) {
            Path dir = Files.createDirectories(root.resolve(String.format("r/2025/12/%02d/receipts", day))).getParent();
            Files.write(dir.resolve(dir.getFileName() + ".pdf"), new byte[1]);
        }
        Files.writeString(root.resolve("r/2025/12/01/receipts/receipt"), "receipt of 2025-12-01");
        long now = System.currentTimeMillis();
        int size = 3000;
        for (String name : List.of("a.pdf", "b.pdf", "c.txt")) {
            Path file = Files.write(root.resolve("r/2024").resolve(name), new byte[size]);
            Files.setLastModifiedTime(file, FileTime.fromMillis(now - size * 10L));
            size -= 1000;
        }
        proxy = FrontProxyServer.start(root, 0);
        sftp = BankSftpServer.start(root, 0, "bank", "secret", null);
        bank = save("aqap_bank", "number", "ICBC_OPA", "name", "工商银行开放平台", "enable", "1");
        proxyLogin = login(bank, "ICBC_OPA-901", "receipt_achieve_way", "bank_login", "front_proxy_ip", "127.0.0.1",
                "front_proxy_port", String.valueOf(proxy.getAddress().getPort()), "front_proxy_path", "/r");
        sftpLogin = login(bank, "ICBC_OPA-902", "receipt_achieve_way", "sftp", "bank_ftp_ip", "127.0.0.1",
                "bank_ftp_port", String.valueOf(sftp.getPort()), "ftp_user_name", "bank", "ftp_password",
                AESUtil.encrypt("secret"), "ftp_path", "/r");
    }

    @AfterAll
    static void stop() throws IOException {
        proxy.stop(0);
        sftp.stop(true);
    }

    private static List<String> names(ListView list) {
        return list.getRows().stream().map(r -> r.getString("file_name")).collect(Collectors.toList());
    }

    /** The form's open_remote, checked first with the form's mistake; then the folder 2024 of the tree. */
    private ListView open(String pkId, String field, String wrong, String right, String error) {
        FormView form = session.open("aqap_bank_login", Map.of("pkId", pkId));
        form.setValueText(field, wrong, -1);
        session.takeShown();
        form.doOperation("open_remote");
        assertEquals(List.of(error), session.takeShown());
        form.setValueText(field, right, -1);
        form.doOperation("open_remote");
        assertFalse(session.takeShown().toString().contains("=secret"));
        ListView list = (ListView) session.current();
        List<TreeNode> folders = ((TreeView) list.getControl("treeview")).getNodes().get(0).getChildren();
        assertEquals(List.of("2024", "2025"), folders.stream().map(TreeNode::getText).collect(Collectors.toList()));
        list.treeNodeClick(folders.get(1).getId());
        list.treeNodeClick(folders.get(1).getId());
        assertEquals(1, ((TreeView) list.getControl("treeview")).getNodes().size());
        assertEquals(List.of("12"), folders.get(1).getChildren().stream().map(TreeNode::getText).toList());
        list.treeNodeClick(folders.get(0).getId());
        return list;
    }

    private static List<TreeNode> expand(ListView list, TreeNode node) {
        list.treeNodeClick(node.getId());
        return node.getChildren();
    }

    /** The eleven day folders of 2025/12: a day clicked after its neighbour's receipts folder opened shows its own file. */
    private List<TreeNode> days(ListView list) {
        TreeNode year = ((TreeView) list.getControl("treeview")).getNodes().get(0).getChildren().get(1);
        List<TreeNode> days = expand(list, year.getChildren().get(0));
        assertEquals(11, days.size());
        expand(list, days.get(1));
        expand(list, days.get(10));
        assertEquals(List.of(days.get(10).getText() + ".pdf"), names(list));
        return days;
    }

    /** Filter by name, MD5 and download of a.pdf, then the size limit on download; the filter is cleared after. */
    private void md5AndDownload(ListView list) throws IOException {
        list.setFilterValues("file_name", List.of("a"));
        list.search();
        assertEquals(List.of("a.pdf"), names(list));
        list.select(0);
        list.doOperation("view_md5");
        String md5 = DigestUtils.md5Hex(Files.readAllBytes(root.resolve("r/2024/a.pdf")));
        assertEquals(List.of("message: MD5:" + md5 + " | /r/2024/a.pdf"), session.takeShown());
        list.doOperation("download");
        String url = session.takeShown().get(0).substring("download: ".length());
        assertArrayEquals(Files.readAllBytes(root.resolve("r/2024/a.pdf")), Files.readAllBytes(Paths.get(url)));
        System.setProperty("receipt_file_download_max_size", "0");
        try {
            list.doOperation("download");
            assertEquals(List.of("error: 当前文件大于100M,不支持在线下载，请到127.0.0.1服务器对应目录下查看。"), session.takeShown());
        } finally {
            System.clearProperty("receipt_file_download_max_size");
        }
        list.setFilterValues("file_name", List.of());
    }

    @Test
    void frontProxyFolderPagesFiltersAndGivesMd5AndTheFile() throws IOException {
        ListView list = open(proxyLogin, "front_proxy_ip", "null", "127.0.0.1", "error: 前置机代理程序IP不能为空。");
        assertEquals(List.of("c.txt", "b.pdf", "a.pdf"), names(list));
        list.page(2, 2);
        assertEquals(3, list.getCount());
        assertEquals(List.of("c.txt"), names(list));
        list.page(1, 50);
        md5AndDownload(list);

        TreeNode first = days(list).stream().filter(n -> n.getText().equals("01")).findFirst().orElseThrow();
        expand(list, expand(list, first).get(0));
        assertEquals(List.of("receipt"), names(list));
        list.select(0);
        list.doOperation("view_md5");
        byte[] receipt = Files.readAllBytes(root.resolve("r/2025/12/01/receipts/receipt"));
        assertEquals(List.of("message: MD5:" + DigestUtils.md5Hex(receipt) + " | /r/2025/12/01/receipts/receipt"),
                session.takeShown());
        list.doOperation("download");
        assertArrayEquals(receipt, Files.readAllBytes(Paths.get(session.takeShown().get(0).substring("download: ".length()))));
    }

    @Test
    void sftpFolderListsSizesInKbAndRefusesAWrongSubPath() throws Exception {
        ListView list = open(sftpLogin, "ftp_path", "/nope", "/r", "error: 银行SFTP文件保存子路径填写有误,该目录不存在。");
        assertEquals(Map.of("a.pdf", "3", "b.pdf", "2", "c.txt", "1"), list.getRows().stream()
                .collect(Collectors.toMap(r -> r.getString("file_name"), r -> r.getString("file_size"))));
        list.select(0, 1, 2);
        list.doOperation("view_md5");
        list.doOperation("download");
        assertEquals(4, session.takeShown().size());
        for (long end = System.currentTimeMillis() + 5000; !sftp.getActiveSessions().isEmpty()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(List.of(), sftp.getActiveSessions());
        md5AndDownload(list);
        days(list);
    }

    @Test
    void anOlderProxyThatKnowsNoFolderListingIsToldToBeUpdated() throws IOException {
        HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        old.createContext("/", exchange -> {
            byte[] answer = "{\"code\":\"001\",\"message\":\"unknown request type: listByPath\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        old.start();
        try {
            FormView form = session.open("aqap_bank_login", Map.of("pkId", login(bank, "ICBC_OPA-903",
                    "receipt_achieve_way", "bank_login", "front_proxy_ip", "127.0.0.1", "front_proxy_port",
                    String.valueOf(old.getAddress().getPort()), "front_proxy_path", "/r")));
            session.takeShown();
            form.doOperation("open_remote");
            assertEquals(List.of("error: 当前的前置机代理程序版本不是最新版本，无法查看银行原始回单文件，请更新最新版本的前置机代理程序"),
                    session.takeShown());
        } finally {
            old.stop(0);
        }
    }
}
