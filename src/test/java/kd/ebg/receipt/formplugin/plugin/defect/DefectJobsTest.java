package kd.ebg.receipt.formplugin.plugin.defect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import console.Console;

/** Resetting tasks with missing receipts from their list, driven through the console; the bank login's channel is a
 *  front proxy whose port is a local socket. */
class DefectJobsTest {
    /**
     * One console per test instance; the form opened in data() stays current for later run calls.
     */
    private final Console console = new Console();

    /**
     * Runs the lines in order and joins their outputs into one string.
     */
    private String run(String... lines) {
        return Arrays.stream(lines).map(console::execute).collect(Collectors.joining());
    }

    /** A bank login answering on the port, and two tasks of one missing type and one of another, on its own day. */
    private void data(int id, int port) {
        // Rows id, id+1 and id+2 serve as both config and task ids. Tasks id and id+1 share defect
        // type '1', while id+2 has type '2', each on its own March 2022 day. The list is then
        // filtered to this account.
        run("sql INSERT INTO t_aqap_bank (FID,FNUMBER,FNAME) VALUES (" + id + ",'JBD" + id + "','Defect bank')",
                "sql INSERT INTO t_aqap_bank_login (FID,FNUMBER,FGROUP,FCUSTOM_ID) VALUES (" + id + ",'JBD" + id + "-1',"
                        + id + ",'100000')",
                "sql INSERT INTO t_aqap_bank_acnt (FID,FNUMBER,FGROUP,FBANK_LOGIN,FCUSTOM_ID) VALUES (" + id + ",'JBD"
                        + id + "'," + id + "," + id + ",'100000')",
                "sql INSERT INTO t_aqap_bank_login_config (FID,FNUMBER,FCONFIG_TYPE,FBANK_CONFIG_ID,FBANK_CONFIG_VALUE) "
                        + "VALUES (" + id + ",'JBD" + id + "-1','receipt','receipt_achieve_way','bank_login'),(" + (id + 1)
                        + ",'JBD" + id + "-1','receipt','front_proxy_ip','127.0.0.1'),(" + (id + 2) + ",'JBD" + id
                        + "-1','receipt','front_proxy_port','" + port + "')",
                "sql INSERT INTO t_receipt_download_task (FID,FACC_NO,FBANK_VERSION,FBANK_LOGIN,FTRANS_DATE,FCUSTOM_ID,"
                        + "FSTATUS,FDEFECT_TYPE,FREDO,FEXP_MSG,FCOMPLETE_TIME) VALUES (" + id + "," + id + "," + id + ","
                        + id + ",'2022-03-01','100000','6','1',3,'no file',5),(" + (id + 1) + "," + id + "," + id + ","
                        + id + ",'2022-03-02','100000','11','1',3,'',5),(" + (id + 2) + "," + id + "," + id + "," + id
                        + ",'2022-03-03','100000','6','2',3,'',5)",
                "open receipt_task_defect", "filter acc_no.number JBD" + id, "search");
    }

    /**
     * Reads back only the first two tasks, ordered by id.
     */
    private String statuses(int id) {
        return run("sql SELECT FID, FSTATUS, FREDO, FEXP_MSG, FCOMPLETE_TIME FROM t_receipt_download_task WHERE FID IN ("
                + id + "," + (id + 1) + ") ORDER BY FID");
    }

    @Test
    void j10TasksOfOneMissingTypeGoBackToCreatedWhenTheChannelAnswers() throws Exception {
        // Port 0 makes the system choose a free port. The socket stays open during the reset, so
        // the proxy check can connect.
        try (ServerSocket proxy = new ServerSocket(0)) {
            data(9400100, proxy.getLocalPort());
            // Selects the first two rows of the filtered list and resets them.
            String out = run("select 0 1", "op reset_task");
            assertTrue(!out.contains("cancelled") && out.contains("rows 1 of 1"), out);
        }
        // Both tasks come back with status 0, redo 0, an empty message and complete time -1.
        assertTrue(statuses(9400100).contains("FID=9400100 FSTATUS=0 FREDO=0 FEXP_MSG= FCOMPLETE_TIME=-1\n"
                + "  FID=9400101 FSTATUS=0 FREDO=0 FEXP_MSG= FCOMPLETE_TIME=-1"));
    }

    @Test
    void mixedMissingTypesOrAnUnreachableChannelSaveNothing() throws Exception {
        int port;
        try (ServerSocket proxy = new ServerSocket(0)) {
            port = proxy.getLocalPort();
            data(9400200, port);
            // Rows 0 and 2 mix defect types '1' and '2', so the reset is refused with a tip asking
            // for a single missing type.
            assertTrue(run("select 0 2", "op reset_task").contains("! tip: 批量重置任务需要选择同一种缺失类型。"));
        }
        // The socket is closed by now, so the proxy port no longer answers. The reset is refused
        // with a tip naming the ip and port.
        String out = run("select 0 1", "op reset_task");
        assertTrue(out.contains("! tip: ip:127.0.0.1 端口:" + port + " 连接不通，请先检查连接服务后再重置任务。"), out);
        // Neither refusal changes anything: the first task keeps 6/3/"no file" and the second
        // keeps status 11.
        assertTrue(statuses(9400200).contains("FSTATUS=6 FREDO=3 FEXP_MSG=no file")
                && statuses(9400200).contains("FID=9400201 FSTATUS=11"));
    }
}
