/*
 * Exercises the two receipt channels on their own, outside any task: the front proxy over HTTP and
 * the bank SFTP server, both serving one temp root whose docs folder holds five a-files, b.pdf and
 * a sub folder. Front proxy calls get the proxy address from the EBContext running params that
 * context() sets, and the context is destroyed after each test. The last test checks that a wrong
 * password and a port with no listener both end in exceptions.
 */
package kd.ebg.receipt.business.receipt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.ebg.receipt.Fixtures.closedPort;

import com.alibaba.fastjson.JSONObject;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bankstub.BankSftpServer;
import bankstub.FrontProxyServer;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.atom.impl.BankFrontProxyRequestImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptFileInfo;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptFileListResponseBody;

/** The two receipt channels against their stand-in servers: front proxy over HTTP, bank SFTP. */
class BankChannelTest {
    @TempDir
    static Path root;
    private static HttpServer proxy;
    private static SshServer sftp;

    @BeforeAll
    static void servers() throws IOException {
        // docs/sub exists so listings contain a directory as well as files.
        Files.createDirectories(root.resolve("docs/sub"));
        for (String name : List.of("a1.txt", "a2.txt", "a3.txt", "a4.txt", "a5.txt", "b.pdf")) {
            Files.writeString(root.resolve("docs").resolve(name), "content of " + name);
        }
        // Port 0 lets each server pick a free port, read back in context() and in the SFTP tests.
        proxy = FrontProxyServer.start(root, 0);
        sftp = BankSftpServer.start(root, 0, "bank", "secret", null);
    }

    @AfterAll
    static void stop() throws IOException {
        proxy.stop(0);
        sftp.stop(true);
    }

    @AfterEach
    void destroy() {
        // Keeps one test's context from reaching the next.
        EBContext.destroy();
    }

    private static void context() {
        EBContext.setContext(EBContext.builder().customID("t").bankLoginID("L1").bankVersionID("V1").build());
        // The front proxy call takes its host and port from these running params.
        EBContext.getContext().setRunningParams(Map.of("front_proxy_ip", "127.0.0.1",
                "front_proxy_port", String.valueOf(proxy.getAddress().getPort())));
    }

    @Test
    void frontProxyListsPagedFilteredFilesAndDownloadsOne(@TempDir Path local) throws IOException {
        context();
        // Asks for files under /docs, page 2 of size 2, with the name filter a.
        JSONObject req = new JSONObject();
        req.put("type", "listByPath");
        req.put("path", "/docs");
        req.put("fileType", "file");
        req.put("pageNo", 2);
        req.put("pageSize", 2);
        req.put("filterType", 5);
        req.put("filterName", "a");
        String answer = (String) new BankFrontProxyRequestImpl()
                .doBiz(BankReceiptRequest.builder().requestStr(req.toJSONString()).build()).getData();
        ReceiptFileListResponseBody body = JSONObject.parseObject(answer, ReceiptFileListResponseBody.class);
        // The expected total 5 is the five a-files, so b.pdf and the sub folder are left out and
        // the count is taken before paging; page 2 of size 2 then holds the third and fourth, a3
        // and a4.
        assertEquals(5, body.getNum());
        assertEquals(List.of("a3.txt", "a4.txt"),
                body.getFiles().stream().map(ReceiptFileInfo::getFileName).collect(Collectors.toList()));
        // The parent path is the listed directory, without a trailing slash.
        assertEquals("/docs", body.getFiles().get(0).getParentPath());

        // A single file is fetched by directory and name through the same context into local,
        // bytes unchanged.
        new BankReceiptApiUtil("", LocalDate.now()).downloadReceiptFileWithPath("/docs/", "b.pdf", local.toString());
        assertEquals("content of b.pdf", Files.readString(local.resolve("b.pdf")));
    }

    @Test
    void sftpListsAndDownloads(@TempDir Path local) throws Exception {
        // Opens a channel to the local SFTP server with the user and password it was started with.
        ChannelSftp channel = new ReceiptDownloadConnectMonitorUtils()
                .connect("127.0.0.1", sftp.getPort(), "bank", "secret", null);
        try {
            Vector<?> entries = SFTPUtils.getInstance().listFiles("/docs", channel);
            // Names are sorted so the comparison does not depend on listing order; the raw listing
            // includes . and .. and the sub folder.
            List<String> names = entries.stream().map(e -> ((ChannelSftp.LsEntry) e).getFilename())
                    .sorted().collect(Collectors.toList());
            assertEquals(List.of(".", "..", "a1.txt", "a2.txt", "a3.txt", "a4.txt", "a5.txt", "b.pdf", "sub"), names);
            SFTPUtils.getInstance().downloadSingleFile("/docs", "a2.txt", local.toString(), channel);
            assertEquals("content of a2.txt", Files.readString(local.resolve("a2.txt")));
        } finally {
            // Closed in finally so a failed assertion still frees the connection; the channel must
            // report closed afterwards.
            SFTPUtils.getInstance().close(channel);
        }
        assertTrue(channel.isClosed());
    }

    @Test
    void refusedPasswordAndClosedPortThrow() throws IOException {
        ReceiptDownloadConnectMonitorUtils utils = new ReceiptDownloadConnectMonitorUtils();
        // A wrong password is expected to fail with JSchException.
        assertThrows(JSchException.class, () -> utils.testSftpConnect("127.0.0.1", sftp.getPort(), "bank", "wrong", null));
        // closedPort returns the port of a server socket already closed, so nothing listens there
        // and the front connect test is expected to fail with IOException.
        int closed = closedPort();
        assertThrows(IOException.class, () -> utils.testFrontConnect("127.0.0.1", String.valueOf(closed), null));
    }
}
