/*
 * Runs the download step of a receipt task for one account and transaction date. process loads the
 * task record and the bank login's channel settings. downloadTask then has fetch copy
 * receipts.json and every file it lists into a local backup folder. It replaces the task's
 * receipt_detail rows with one row per listed receipt and marks the task DOWNLOADED. fetch hides
 * both channels behind FileGetter: an SFTP session reused for all files, or one front proxy
 * request per file. MatchTask later reads these rows by refid and uploads the files named in
 * file_path.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.business.receipt.utils.ReceiptDownloadConnectMonitorUtils;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;

/**
 * 下载一个任务（一个账号、一个交易日）的回单：经前置机的回单获取方式（前置机代理或银行SFTP）取
 * &lt;根目录&gt;/&lt;账号&gt;/&lt;yyyyMMdd&gt;/ 下的 receipts.json 及其列出的文件，保存文件，每个回单写一条回单明细。
 */
public class DownLoadTask extends TaskActuator {

    /**
     * Index file fetched first from each remote day folder.
     */
    public static final String RECEIPTS_JSON = "receipts.json";

    /**
     * Entity for the receipt rows; MatchTask reads it by refid.
     */
    protected static final String DETAIL_ENTITY = "receipt_detail";

    /** receipts.json 中有专门字段存放的键，其余键存入 custom_fields */
    private static final List<String> FIXED_KEYS = Arrays.asList("file", "accNo", "oppAccNo", "transDate", "amount",
            "cdFlag", "serialNo");

    public DownLoadTask(ReceiptHandlerRequest request) {
        super(request);
    }

    @Override
    protected boolean isAcceptStatus(int status) {
        return status == TaskStatusEnum.CREATE.getId() || status == TaskStatusEnum.COMPLETED.getId();
    }

    @Override
    protected void process() throws Exception {
        downloadTask(loadTask(request.getTaskId()), bankChannel());
    }

    protected BankFtpProperties bankChannel() {
        // Channel settings come from the request's bank login, not from the context.
        return EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, request.getBankLoginId());
    }

    /**
     * 下载该任务账号当天的回单，写回单明细，任务置为已下载。
     */
    protected void downloadTask(DynamicObject task, BankFtpProperties channel) throws Exception {
        String accNo = task.getString("acc_no.number");
        LocalDate transDate = LocalDate.parse(request.getTransDate());
        // Example: account 6222 with a yyyy-MM-dd transDate writes into <backup>/6222/yyyyMMdd,
        // the same layout as the remote folder.
        File localDir = new File(FileStorageUtil.getFileBatchBakPathByTransDate(request.getBankVersion(), "download"),
                accNo + File.separator + transDate.format(DateTimeFormatter.BASIC_ISO_DATE));
        // An existing folder is reused, and files already in it are overwritten by new downloads.
        if (!localDir.isDirectory() && !localDir.mkdirs()) {
            throw new ReceiptException("Cannot create the folder " + localDir.getAbsolutePath());
        }
        // All files are fetched before any database change, so a fetch failure leaves the existing
        // rows and the task status as they were.
        JSONArray receipts = fetch(channel, accNo, transDate, localDir);

        String refId = String.valueOf(task.getLong("id"));
        // Existing rows for this task are deleted first, so a re-run replaces them instead of
        // adding duplicates.
        DeleteServiceHelper.delete(DETAIL_ENTITY, new QFilter("refid", "=", refId).toArray());
        List<DynamicObject> rows = new ArrayList<>(receipts.size());
        for (int i = 0; i < receipts.size(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DETAIL_ENTITY);
            row.set("refid", refId);
            // The account, bank version and login ids come from the task. The accNo and transDate
            // inside receipts.json are therefore not stored.
            row.set("acc_no", task.getLong("acc_no"));
            row.set("bank_version", task.getLong("bank_version"));
            row.set("bank_login", task.getLong("bank_login"));
            row.set("trans_date", java.sql.Date.valueOf(transDate));
            row.set("file_name", receipt.getString("file"));
            // file_path holds the local absolute path until MatchTask replaces it with the
            // uploaded file's URL.
            row.set("file_path", new File(localDir, receipt.getString("file")).getAbsolutePath());
            row.set("opp_acc_no", receipt.getString("oppAccNo"));
            // getBigDecimal gives null when amount is absent.
            row.set("amount", receipt.getBigDecimal("amount"));
            row.set("cd_flag", receipt.getString("cdFlag"));
            row.set("serial_no", receipt.getString("serialNo"));
            // Example: {file:a.pdf, amount:10, memo:x} leaves {memo:x} in custom_fields. A receipt
            // with only fixed keys stores null.
            JSONObject custom = new JSONObject(receipt);
            FIXED_KEYS.forEach(custom::remove);
            row.set("custom_fields", custom.isEmpty() ? null : custom.toJSONString());
            row.set("upload_flag", UploadStatusEnum.UN_UPLOAD.getId());
            row.set("custom_id", request.getCustomId());
            rows.add(row);
        }
        // An empty receipts.json skips the save but still marks the task DOWNLOADED with both
        // counts at 0.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        task.set("receipt_num", rows.size());
        // Each listed receipt has one file, so both counts equal the row count.
        task.set("file_num", rows.size());
        task.set("status", TaskStatusEnum.DOWNLOADED.getId());
        // Clears any error text left from an earlier attempt.
        task.set("exp_msg", "");
        saveTask(task);
    }

    /**
     * 取 receipts.json 及其列出的文件到本地目录，返回 receipts.json 的内容。
     */
    private JSONArray fetch(BankFtpProperties channel, String accNo, LocalDate transDate, File localDir)
            throws Exception {
        // Any value other than exactly "sftp", null included, selects the front proxy.
        boolean sftp = "sftp".equals(channel.getReceiptAchieveWay());
        String root = sftp ? channel.getFtpPath() : channel.getFrontProxyPath();
        // Trailing slashes are stripped before the parts are joined. The root /recv// with account
        // 6222 gives /recv/6222/yyyyMMdd, and a null root gives /6222/yyyyMMdd.
        String remoteDir = (root == null ? "" : root.replaceAll("/+$", "")) + "/" + accNo + "/"
                + transDate.format(DateTimeFormatter.BASIC_ISO_DATE);
        ChannelSftp sftpChannel = null;
        try {
            FileGetter getter;
            if (sftp) {
                // One SFTP session serves the index and every listed file; finally closes it.
                sftpChannel = new ReceiptDownloadConnectMonitorUtils().connect(channel.getBankFtpIP(),
                        channel.getBankFtpPort(), channel.getUserName(), channel.getPassword(), channel.getCertPath());
                // sftpChannel is reassigned, so the lambda captures this effectively final copy.
                ChannelSftp open = sftpChannel;
                getter = name -> SFTPUtils.getInstance().downloadSingleFile(remoteDir, name, localDir.getPath(), open);
            } else {
                // 每个文件的请求都用这里已读到的代理程序地址，不再逐个读前置机配置
                RequestContextUtils.setRunningParam("front_proxy_ip", channel.getFrontProxyIP());
                RequestContextUtils.setRunningParam("front_proxy_port", String.valueOf(channel.getFrontProxyPort()));
                BankReceiptApiUtil api = new BankReceiptApiUtil(accNo, transDate);
                getter = name -> api.downloadReceiptFileWithPath(remoteDir, name, localDir.getPath());
            }
            try {
                // Only a failure on the index is wrapped with the remote folder in its message.
                // Failures on listed files propagate as thrown.
                getter.get(RECEIPTS_JSON);
            } catch (Exception e) {
                throw new ReceiptException(String.format(ResManager.loadKDString("读取银行回单目录%1$s失败：%2$s",
                        "DownLoadTask_0", "ebg-receipt-business"), remoteDir, e.getMessage()), e);
            }
            // The index must be a UTF-8 JSON array of objects, each with at least a file key.
            JSONArray receipts = JSON.parseArray(new String(
                    Files.readAllBytes(new File(localDir, RECEIPTS_JSON).toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < receipts.size(); i++) {
                String name = receipts.getJSONObject(i).getString("file");
                // Names must be bare file names: null, sub/a.pdf and ../a.pdf are rejected, so
                // files stay inside localDir and the remote day folder. A bad entry stops the
                // whole fetch, even when earlier files are already downloaded.
                if (name == null || !name.equals(new File(name).getName())) {
                    throw new ReceiptException("Invalid receipt file name: " + name);
                }
                getter.get(name);
            }
            return receipts;
        } finally {
            // Runs on both paths. On the proxy path the channel passed here is null.
            SFTPUtils.getInstance().close(sftpChannel);
        }
    }

    /**
     * Fetches one named file from the remote folder into the local folder, whichever channel is in
     * use.
     */
    private interface FileGetter {
        void get(String fileName) throws Exception;
    }
}
