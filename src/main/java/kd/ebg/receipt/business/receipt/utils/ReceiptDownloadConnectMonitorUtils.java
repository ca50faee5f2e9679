/*
 * Tests whether the receipt channel of a bank login can be reached and records the result on a
 * connection monitor record. testConnect installs an EBContext built from the record, reads the
 * channel settings, and runs either the SFTP login test or the front proxy port test. It always
 * writes status, message and test time back, then restores the previous context. DownLoadTask also
 * uses connect to open its working SFTP channel. isMeetConditionDelete blocks deleting a record
 * while its bank login is still enabled.
 */
package kd.ebg.receipt.business.receipt.utils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.atom.impl.BankFrontProxyRequestImpl;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 回单获取通道（前置机代理程序、银行SFTP）的连接测试，以及连接监控记录（receipt_connect_monitor）的测试与删除校验
 */
public class ReceiptDownloadConnectMonitorUtils {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptDownloadConnectMonitorUtils.class);

    public static final String MONITOR_ENTITY = "receipt_connect_monitor";

    /** 连接监控记录的状态：连接成功、连接失败 */
    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_FAIL = "0";

    /** 测试前置机代理程序的端口能否连通；timeout 为空时取运行参数 timeout（毫秒） */
    public void testFrontConnect(String ip, String port, Integer timeout) throws IOException {
        testFrontConnect(ip, port, timeout, false);
    }

    /** 同上；alert 为 true 时失败也记入监控日志 */
    public void testFrontConnect(String ip, String port, Integer timeout, boolean alert) throws IOException {
        // An explicit timeout wins. Null uses the context's timeout parameter, or 30000 ms.
        int millis = timeout != null ? timeout : BankFrontProxyRequestImpl.timeout();
        try (Socket socket = new Socket()) {
            // Only a TCP connect is tried and no HTTP request is sent, so this checks reachability
            // only. A null or non-numeric port throws NumberFormatException, which the
            // RuntimeException branch also catches.
            socket.connect(new InetSocketAddress(StringUtils.trim(ip), Integer.parseInt(StringUtils.trim(port))), millis);
        } catch (IOException | RuntimeException e) {
            if (alert) {
                logger.monitorError("front proxy " + ip + ":" + port + " connect failed: " + e.getMessage(), e);
            }
            // The original exception is rethrown unchanged, after logging when alert is set.
            throw e;
        }
    }

    /** 测试银行SFTP能否登录 */
    public void testSftpConnect(String ip, int port, String user, String password, String certPath) throws JSchException {
        // Logs in and closes at once; a login failure throws JSchException.
        SFTPUtils.getInstance().close(connect(ip, port, user, password, certPath));
    }

    /** 登录银行SFTP，用密码或私钥文件（certPath），返回已连接的通道；由调用方 SFTPUtils.close */
    public ChannelSftp connect(String ip, int port, String user, String password, String certPath) throws JSchException {
        JSch jsch = new JSch();
        // A key file and a password can both be set, and each is added only when non-empty.
        if (StringUtils.isNotEmpty(certPath)) {
            jsch.addIdentity(certPath);
        }
        Session session = jsch.getSession(user, StringUtils.trim(ip), port);
        if (StringUtils.isNotEmpty(password)) {
            session.setPassword(password);
        }
        session.setConfig("StrictHostKeyChecking", "no");
        // The session connect and the channel connect each get the full timeout, so a login can
        // take up to twice this value.
        int millis = BankFrontProxyRequestImpl.timeout();
        try {
            session.connect(millis);
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(millis);
            return sftp;
        } catch (JSchException e) {
            // The session is disconnected here because no channel is returned for the caller to
            // close.
            session.disconnect();
            throw e;
        }
    }

    /** 测试连接监控记录对应前置机的回单获取通道，结果写回记录；失败时抛出原因 */
    public void testConnect(Long monitorRecordId, boolean alert) throws Exception {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(monitorRecordId, MONITOR_ENTITY);
        if (record == null) {
            throw new ReceiptException(ResManager.loadKDString("连接监控记录不存在。", "ReceiptDownloadConnectMonitorUtils_0", "ebg-receipt-business"));
        }
        String bankLogin = record.getString("bank_login");
        EBContext context = EBContext.getContext();
        // The record's tenant, bank version and login replace the current context, so the
        // configuration lookup and timeout read that login's settings. finally restores the saved
        // context.
        EBContext.setContext(EBContext.builder().customID(record.getString("custom_id"))
                .bankVersionID(record.getString("bank_version")).bankLoginID(bankLogin).build());
        try {
            BankFtpProperties properties = (BankFtpProperties) EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLogin);
            String way = properties.getReceiptAchieveWay();
            // The way is stored even when the test fails.
            record.set("receipt_achieve_way", way);
            if (Objects.equals(way, "sftp")) {
                testSftpConnect(properties.getBankFtpIP(), properties.getBankFtpPort(), properties.getUserName(),
                        properties.getPassword(), properties.getCertPath());
            } else {
                testFrontConnect(properties.getFrontProxyIP(), String.valueOf(properties.getFrontProxyPort()), null, alert);
            }
            record.set("status", STATUS_SUCCESS);
            record.set("exp_msg", "");
        } catch (Exception e) {
            record.set("status", STATUS_FAIL);
            // Messages are cut to 500 characters, and a null message is stored as the text null.
            record.set("exp_msg", StringUtils.left(String.valueOf(e.getMessage()), 500));
            // Rethrown after the failure fields are set; finally still saves the record.
            throw e;
        } finally {
            record.set("test_time", new Date());
            SaveServiceHelper.update(record);
            EBContext.setContext(context);
        }
    }

    /** 前置机仍在使用时，其连接监控记录不能删除 */
    public void isMeetConditionDelete(Long monitorRecordId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(monitorRecordId, MONITOR_ENTITY);
        if (record == null) {
            // A missing record raises nothing, so deletion may go ahead.
            return;
        }
        String bankLogin = record.getString("bank_login");
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("number", "=", bankLogin));
        filters.add(new QFilter("enable", "=", "1"));
        // The tenant filter applies only when the record has a tenant. Without one, any enabled
        // login with that number blocks deletion.
        if (StringUtils.isNotEmpty(record.getString("custom_id"))) {
            filters.add(new QFilter("custom_id", "=", record.getString("custom_id")));
        }
        // Throws while at least one enabled bank login has this number.
        if (QueryServiceHelper.exists("aqap_bank_login", filters.toArray(new QFilter[0]))) {
            throw new ReceiptException(String.format(ResManager.loadKDString("前置机%s仍在使用，不能删除其连接监控记录。",
                    "ReceiptDownloadConnectMonitorUtils_1", "ebg-receipt-business"), bankLogin));
        }
    }
}
