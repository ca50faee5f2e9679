/*
 * Checks the connection settings of a bank-login form and, if they work, opens a remote file list
 * page for either a front proxy program or a bank SFTP server. interceptor picks a branch from the
 * form's receipt push way, checks the required fields, tests the connection, then passes the
 * connection parameters to ShowPageUtil.showListPage. Every failure returns
 * InterceptorResultInfo.fail with a localized message and opens no page. checkValueIsIntType does
 * the port checks in both branches. The front proxy branch sets an EBContext at its start and
 * destroys it on exit.
 */
package kd.ebg.receipt.formplugin.plugin.paramsconfig;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.AESUtil;
import kd.ebg.receipt.business.receipt.atom.impl.BankFrontProxyRequestImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.utils.ReceiptDownloadConnectMonitorUtils;
import kd.ebg.receipt.common.constant.monitor.ReceiptPushWayEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.PrivateCertUtils;
import kd.ebg.receipt.common.utils.PropertiesConstantsUtils;
import kd.ebg.receipt.formplugin.plugin.util.ShowPageUtil;
import kd.ebg.receipt.formplugin.pojo.receipt.InterceptorResultInfo;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptFileListResponseBody;
import kd.ebg.receipt.formplugin.util.StringUtil;

public class JumpRemoteFilter {
    /**
     * When the SFTP password field holds exactly this mask, the real value is read from the page
     * cache instead of the field.
     */
    private static final String passwordMask = "******";
    /**
     * Joined with the field name, this prefix gives the page-cache key "password_ftp_password".
     */
    private static final String cacheKeyPrefix = "password_";

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(JumpRemoteFilter.class);

    /**
     * Form key of the list page opened by the SFTP branch.
     */
    public static final String RECEIPT_REMOTE_SFTP_FILE_KEY = "receipt_remote_sftp_file";

    /**
     * Form key of the list page opened by the front proxy branch.
     */
    public static final String RECEIPT_REMOTE_BANK_LOGIN_FILE_KEY = "receipt_remote_bank_login";

    /**
     * Reads the bank login number, bank version (group.number) and push-way description from the
     * model, and maps the description to a push-way code. That code selects at most one branch. A
     * push way that matches neither branch returns success without opening a page.
     */
    public static InterceptorResultInfo interceptor(IDataModel model, IFormView formView) {
        String bankLogin = (String) model.getValue("number");
        String bankVersion = (String) model.getDataEntity().get("group.number");
        String pushWay = (String) model.getDataEntity().get("receipt_achieve_way");
        ReceiptDownloadConnectMonitorUtils receiptDownloadConnectMonitorUtils = new ReceiptDownloadConnectMonitorUtils();
        String pushWayCode = ReceiptPushWayEnum.getEnumByDesc(pushWay).getCode();
        // The bank version and bank login IDs go in first, so the list page receives them from
        // either branch.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        customParams.put("bankVersionID", bankVersion);
        customParams.put("bankLoginID", bankLogin);
        if (Objects.equals(pushWayCode, ReceiptPushWayEnum.BANK_LOGIN.getCode())) {
            try {
                // The context built here carries tenant, bank login and version for the proxy
                // calls below. The finally block destroys it on every exit, including the early
                // validation returns.
                EBContext ebContext = EBContext.builder().customID(RequestContext.get().getTenantId())
                        .bankLoginID(bankLogin)
                        .bankVersionID(bankVersion)
                        .build();
                EBContext.setContext(ebContext);

                String ip = (String) model.getDataEntity().get("front_proxy_ip");
                String port = (String) model.getDataEntity().get("front_proxy_port");
                String path = (String) model.getDataEntity().get("front_proxy_path");

                if(EBGStringUtils.isEmpty(ip)){
                    String message = ResManager.loadKDString("前置机代理程序IP不能为空。", "JumpRemoteFilter_0", "ebg-receipt-formplugin", new Object[0]);
                    return InterceptorResultInfo.fail(message);
                }
                if(EBGStringUtils.isEmpty(port)){
                    String message = ResManager.loadKDString("电子回单文件服务端口不能为空。", "JumpRemoteFilter_1", "ebg-receipt-formplugin", new Object[0]);
                    return InterceptorResultInfo.fail(message);
                }
                if(EBGStringUtils.isEmpty(path)){
                    String message = ResManager.loadKDString("文件保存路径不能为空。", "JumpRemoteFilter_2", "ebg-receipt-formplugin", new Object[0]);
                    return InterceptorResultInfo.fail(message);
                }
                // Runs after the emptiness check, so an empty port gets its own message rather
                // than the integer one.
                if(!checkValueIsIntType(port)){
                    String message = ResManager.loadKDString("电子回单文件服务端口必须为整数。", "JumpRemoteFilter_5", "ebg-receipt-formplugin", new Object[0]);
                    return InterceptorResultInfo.fail(message);
                }
                // Sets the running parameter "timeout" to "5000" before the connection test and
                // the listing request below.
                RequestContextUtils.setRunningParam("timeout", "5000");
                //测试前置机连接
                receiptDownloadConnectMonitorUtils.testFrontConnect(ip, port, null);

                // Asks the proxy to list the entries under the configured save path.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "listByPath");
                jsonObject.put("path", path);
                jsonObject.put("fileType", "path");


                BankFrontProxyRequestImpl bankFrontProxyRequest = new BankFrontProxyRequestImpl();
                BankReceiptRequest request = BankReceiptRequest.builder()
                        .requestStr(jsonObject.toJSONString())
                        .build();
                BankReceiptResponseEB receiptResponseEB = bankFrontProxyRequest.doBiz(request);
                String response = (String) receiptResponseEB.getData();


                ReceiptFileListResponseBody receiptFileListResponseBody = JSONObject.parseObject(response, ReceiptFileListResponseBody.class);
                //查询失败信息处理
                if (Objects.equals(receiptFileListResponseBody.getCode(), "001")) {
                    String errorMsg = receiptFileListResponseBody.getMessage();
                    //低版本前置机无法区分查询类型
                    if (errorMsg.contains(PropertiesConstantsUtils.getValue("UN_KNOW_REQUEST_TYPE"))) {
                        String message = ResManager.loadKDString("当前的前置机代理程序版本不是最新版本，无法查看银行原始回单文件，请更新最新版本的前置机代理程序",
                                "JumpRemoteFilter_3", "ebg-receipt-formplugin", new Object[0]);
                        return InterceptorResultInfo.fail(message);
                    }
                    // Other errors are shown with full-width punctuation and a closing full stop:
                    // "timeout,retry" becomes "timeout，retry。".
                    errorMsg = errorMsg.replace(",", "，");
                    if (EBGStringUtils.isNotEmpty(errorMsg) && !errorMsg.endsWith("。")) {
                        errorMsg = errorMsg + "。";
                    }
                    return InterceptorResultInfo.fail(errorMsg);
                }

                //列表界面显示
                String rootPath = (String) model.getDataEntity().get("front_proxy_path");
                // The proxy IP and port are passed on so that the list page queries the same proxy
                // that was just tested.
                customParams.put("rootPath", rootPath);
                customParams.put("fromId", "receipt_bank_login");
                customParams.put("front_proxy_ip", ip);
                customParams.put("front_proxy_port", port);
                ShowPageUtil.showListPage(RECEIPT_REMOTE_BANK_LOGIN_FILE_KEY, customParams, formView,
                        "aqap_bos_templatetree_3");

            } catch (Throwable e) {
                // Catches any Throwable from the context setup, connection test, request or
                // parsing, and puts its message into the localized failure text.
                logger.monitorError("JumpRemoteFilter#interceptor#banklogin:" + e.getMessage(), e);
                String message = String.format(ResManager.loadKDString("前置机代理连接失败，无法查看银行原始回单，请检查IP端口是否填写正确或者网络连接是否通畅，失败原因:%s",
                        "JumpRemoteFilter_4", "ebg-receipt-formplugin", new Object[0]), e.getMessage());
                return InterceptorResultInfo.fail(message);
            }finally {
                EBContext.destroy();
            }
        }

        if (Objects.equals(pushWayCode, ReceiptPushWayEnum.SFTP.getCode())) {
            // Only the IP, port and user name are required here; the password and path may be
            // empty.
            String ip = (String) model.getDataEntity().get("bank_ftp_ip");
            String port = (String) model.getDataEntity().get("bank_ftp_port");
            String user = (String) model.getDataEntity().get("ftp_user_name");
            String password = (String) model.getDataEntity().get("ftp_password");
            String path = (String) model.getDataEntity().get("ftp_path");
            if(EBGStringUtils.isEmpty(ip)){
                String message = ResManager.loadKDString("银行SFTP服务器IP地址不能为空。", "JumpRemoteFilter_10", "ebg-receipt-formplugin", new Object[0]);
                return InterceptorResultInfo.fail(message);
            }
            if(EBGStringUtils.isEmpty(port)){
                String message = ResManager.loadKDString("银行SFTP端口不能为空。", "JumpRemoteFilter_11", "ebg-receipt-formplugin", new Object[0]);
                return InterceptorResultInfo.fail(message);
            }

            if(EBGStringUtils.isEmpty(user)){
                String message = ResManager.loadKDString("登录SFTP服务器使用的用户名不能为空。", "JumpRemoteFilter_14", "ebg-receipt-formplugin", new Object[0]);
                return InterceptorResultInfo.fail(message);
            }

            if(!checkValueIsIntType(port)){
                String message = ResManager.loadKDString("银行SFTP端口必须为整数。", "JumpRemoteFilter_15", "ebg-receipt-formplugin", new Object[0]);
                return InterceptorResultInfo.fail(message);
            }
            // If the field shows the mask, the cached value is used; otherwise the typed value
            // goes through AESUtil.encrypt. Either way, the result then passes through
            // unencryptedDesEncrypt before it is used to connect.
            if (passwordMask.equals(password)) {
                password = formView.getPageCache().get(cacheKeyPrefix + "ftp_password");
            } else {
                password = AESUtil.encrypt(password);
            }
            String certPath = (String) model.getDataEntity().get("ftp_cert_path");

            password = AESUtil.unencryptedDesEncrypt(password,null);
            //bankLoginId秘钥的文件名
            String bankLoginId=bankLogin;
            String privateFilePath= certPath;
            //私钥重新设置路径
            String fileName = bankLoginId + "_private.ppk";//私钥文件名
            //先删除之前的私钥
            StringBuilder filePath =  new StringBuilder();
            // The key file path is
            // user.dir/receipt/<accountId>/<bankLogin>/private/<bankLogin>_private.ppk, so bank
            // login "BL01" gives "BL01_private.ppk" under its own folder.
            String storageRootPath = FileCommonUtils.checkPath(System.getProperty("user.dir"));
            filePath.append(storageRootPath).append(File.separator)
                    .append("receipt").append(File.separator)
                    .append(RequestContext.get().getAccountId());
            filePath.append(File.separator).append(bankLoginId);
            filePath.append(File.separator).append("private");
            String filePathPre = filePath.toString();
            StringBuilder fullPrivateFilePathBuilder = new StringBuilder(filePathPre).append(File.separator).append(fileName);
            String fullPrivateFilePath = fullPrivateFilePathBuilder.toString();
            File decodeFile = FileCommonUtils.getFileByPath(fullPrivateFilePath);
            // Any earlier key file at this path is deleted first. The delete result is only
            // logged, so a failed delete does not stop the flow.
            if (decodeFile.exists()) {
                boolean isDelete = decodeFile.delete();
                logger.monitorInfo("file-{}-delete_result:{}", decodeFile.getPath(), isDelete);
            }
            // 如果采用证书，将bankLogin作为私钥文件名储存账户下
            if (EBGStringUtils.isNotEmpty(privateFilePath)) {
                try {
                    certPath = PrivateCertUtils.getPrivatePath("ftp_cert_path", bankLoginId, privateFilePath, fileName);
                } catch (Throwable e) {

                    logger.monitorError("JumpRemoteFilter#interceptor#sftp#getPrivatePath:" + e.getMessage(), e);
                    String message = String.format(ResManager.loadKDString("sftp连接失败，无法查看银行原始回单，请检查IP、端口、用户名,证书路径是否填写正确或者网络连接是否通畅,失败原因：%s",
                            "JumpRemoteFilter_16", "ebg-receipt-formplugin", new Object[0]), e.getMessage());
                    return InterceptorResultInfo.fail(message);
                }
            }
            ChannelSftp sftp = null;
            try{
                 // Tests the credentials first, so a login failure gets a message about IP, port,
                 // user and password rather than about the directory.
                 receiptDownloadConnectMonitorUtils.testSftpConnect(ip, Integer.parseInt(port), user, password, certPath);
            } catch (Throwable e) {
                logger.monitorError("JumpRemoteFilter#interceptor#sftp#connect:" + e.getMessage(), e);
                String message = String.format(ResManager.loadKDString("sftp连接失败，无法查看银行原始回单，请检查IP、端口、用户名和密码是否填写正确或者网络连接是否通畅,失败原因：%s。",
                        "JumpRemoteFilter_12", "ebg-receipt-formplugin", new Object[0]), e.getMessage());
                return InterceptorResultInfo.fail(message);

            }

            try {
                // Opens a second connection only to cd into the save path, which shows whether the
                // directory exists. Any failure in this block is reported as a missing directory.
                sftp = receiptDownloadConnectMonitorUtils.connect(ip, Integer.parseInt(port), user, password, certPath);
                //为空的时候，取默认的根路径
                if(EBGStringUtils.isEmpty(path)){
                    path = "/";
                }
                sftp.cd(path);
            } catch (Throwable e) {
                logger.monitorError("JumpRemoteFilter#interceptor#sftp#connect#cd:" + e.getMessage(), e);
                String message = String.format(ResManager.loadKDString("银行SFTP文件保存子路径填写有误,该目录不存在。",
                        "JumpRemoteFilter_13", "ebg-receipt-formplugin", new Object[0]), e.getMessage());
                return InterceptorResultInfo.fail(message);
            } finally {
                // Runs whether cd succeeds or not; sftp is still null here if connect threw.
                SFTPUtils.getInstance().close(sftp);
            }
            String rootPath = (String) model.getDataEntity().get("ftp_path");
            // Defaults to "/" in the same way as the cd step, so the page starts at the directory
            // that was just checked.
            if (StringUtil.isNullOrEmpty(rootPath)) {
                rootPath = "/";
            }
            // 传给远程文件列表页面的参数
            customParams.put("rootPath", rootPath);
            customParams.put("fromId", "receipt_bank_login");
            customParams.put("bank_ftp_ip", ip);
            customParams.put("bank_ftp_port", port);
            // The password is encrypted again with AESUtil.encrypt before it goes into the page
            // parameters.
            customParams.put("ftp_cert_password", AESUtil.encrypt(password));
            customParams.put("ftp_cert_path", certPath);
            customParams.put("ftp_user_name", user);
            //sftp界面显示
            ShowPageUtil.showListPage(RECEIPT_REMOTE_SFTP_FILE_KEY, customParams, formView, "aqap_bos_templatetree_3");

        }
        return InterceptorResultInfo.success();
    }

    /**
     * Returns true only for a non-empty text that Integer.parseInt accepts: "22" gives true, while
     * "22a", "99999999999" (beyond int range) and empty or null text give false.
     */
    public static boolean checkValueIsIntType(String text) {
        if(EBGStringUtils.isNotEmpty(text)){
            try{
                int valueInt = Integer.parseInt(text);
                logger.info("vaule:{}",valueInt);
                return true;
            }catch (Exception e){
                return false;
            }
        }
        return false;
    }



}
