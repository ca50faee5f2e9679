/*
 * Turns a bank login's receipt config rows into a typed bean. The rows become a JSONObject keyed
 * by config id, fastjson binds it to the requested class, and a BankFtpProperties result then has
 * its password and certificate path rewritten before it is returned.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.IOException;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.utils.AESUtil;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.PrivateCertUtils;
import kd.ebg.receipt.formplugin.util.StringUtils;

/**
 * 由前置机保存的回单配置（aqap_bank_login_config，config_type=receipt）构建配置对象，配置项id即字段的JSON名。
 * BankFtpProperties 的密码解密为明文，证书写为私钥文件并返回其路径。
 */
public class EBConfigBuilder {
    private static final EBConfigBuilder INSTANCE = new EBConfigBuilder();

    public static EBConfigBuilder getInstance() {
        return INSTANCE;
    }

    public <T> T buildConfig(Class<T> type, String bankLoginId) {
        JSONObject values = new JSONObject();
        for (DynamicObject row : QueryServiceHelper.query("aqap_bank_login_config", "bank_config_id, bank_config_value",
                new QFilter[]{new QFilter("number", "=", bankLoginId), new QFilter("config_type", "=", "receipt")})) {
            String value = row.getString("bank_config_value");
            // Blank values are skipped, so the bean keeps its field defaults, such as "false" in
            // BankReconciliationProperties.
            if (!StringUtils.isBlank(value)) {
                values.put(row.getString("bank_config_id"), value.trim());
            }
        }
        T config = values.toJavaObject(type);
        if (config instanceof BankFtpProperties) {
            BankFtpProperties ftp = (BankFtpProperties) config;
            // Runs on every BankFtpProperties build, including when no password is configured.
            ftp.setPassword(AESUtil.unencryptedDesEncrypt(ftp.getPassword(), null));
            try {
                // Passes the stored certificate value and the file name bankLoginId plus
                // "_private.ppk" to PrivateCertUtils; its IOException is rethrown unchecked as
                // ReceiptException.
                ftp.setCertPath(PrivateCertUtils.getPrivatePath("ftp_cert_path", bankLoginId, ftp.getCertPath(),
                        bankLoginId + "_private.ppk"));
            } catch (IOException e) {
                throw new ReceiptException(e);
            }
        }
        return config;
    }
}
