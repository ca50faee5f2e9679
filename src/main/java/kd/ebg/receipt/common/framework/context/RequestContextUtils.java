/*
 * Reads and writes per-request settings. Running parameters go into the current EBContext, and
 * bank features come from the bank version info service or from the bank login config table.
 */
package kd.ebg.receipt.common.framework.context;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.service.info.InfoService;

/**
 * 请求上下文与银行特性
 */
public class RequestContextUtils {

    /**
     * 设置当前 EBContext 的运行参数（如 timeout），无上下文时忽略
     */
    public static void setRunningParam(String key, String value) {
        EBContext context = EBContext.getContext();
        if (context != null) {
            context.getRunningParams().put(key, value);
        }
    }

    /**
     * 银行的对账单是否按账号下载
     */
    public static boolean isAccNoOfReconciliationByBank(String bankVersion) {
        // Fetches InfoService from the Spring context on every call rather than holding a
        // reference.
        return SpringContextUtil.getBean(InfoService.class).getBankVersionInfo(bankVersion).isReconciliationOfAccNo();
    }

    /**
     * 前置机是否按前置机和日期批量下载回单（配置项 is_batch_download）
     */
    public static boolean isSupportBatchDownloadByBankLogin(String bankVersionId, String bankLoginId) {
        // True only when a row exists for this login and version whose config id is
        // is_batch_download and whose stored value is exactly the text true; any other value, or
        // no row, gives false.
        return QueryServiceHelper.exists("aqap_bank_login_config", new QFilter[]{
                new QFilter("number", "=", bankLoginId),
                new QFilter("bank_version_id", "=", bankVersionId),
                new QFilter("bank_config_id", "=", "is_batch_download"),
                new QFilter("bank_config_value", "=", "true")});
    }
}
