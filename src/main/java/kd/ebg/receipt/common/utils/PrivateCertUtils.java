/*
 * Turns a bank login's stored encrypted certificate into a decrypted key file on local disk and
 * returns that file's path. It takes the tenant from the request context and loads that login's
 * certificate rows through the certificate repository. It then picks the content whose config id
 * equals the field key, decrypts it with the tenant id, and writes it to a per-account directory
 * under the working directory.
 */
package kd.ebg.receipt.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.model.repository.UserCertRepository;
import kd.ebg.receipt.formplugin.util.StringUtils;

/**
 * SFTP 私钥：把前置机上传的证书解密写到 &lt;user.dir&gt;/receipt/&lt;accountId&gt;/&lt;bankLogin&gt;/private/&lt;fileName&gt;
 */
public class PrivateCertUtils {

    /**
     * @param fieldKey        证书配置项（ftp_cert_path）
     * @param bankLoginId     前置机编码
     * @param privateFilePath 配置项的值（上传的文件名），为空表示不使用证书
     * @param fileName        私钥文件名
     * @return 私钥文件路径；不使用证书时为null
     */
    public static String getPrivatePath(String fieldKey, String bankLoginId, String privateFilePath, String fileName)
            throws IOException {
        if (StringUtils.isBlank(privateFilePath)) {
            return null;
        }
        String customId = RequestContext.get().getTenantId();
        DynamicObject[] certs = SpringContextUtil.getBean(UserCertRepository.class).getBankLoginCerDatas(bankLoginId, customId);
        String content = null;
        // There is no break, so when several rows share the field key, the content of the last one
        // wins.
        for (DynamicObject cert : certs) {
            if (fieldKey.equals(cert.getString("bank_config_id"))) {
                content = cert.getString("content");
            }
        }
        // A missing row and a row with empty content both end in this exception.
        if (StringUtils.isEmpty(content)) {
            throw new ReceiptException(String.format("The certificate %s of bank login %s has not been uploaded.",
                    privateFilePath, bankLoginId));
        }
        String dir = FileCommonUtils.checkPath(System.getProperty("user.dir")) + File.separator + "receipt"
                + File.separator + RequestContext.get().getAccountId() + File.separator + bankLoginId
                + File.separator + "private";
        File file = FileCommonUtils.getFileByPath(dir + File.separator + fileName);
        // Parent directories are created first, because Files.write does not create them; an
        // existing key file is truncated and overwritten.
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), DesUtil.decryptProxyCert(content, customId));
        return file.getPath();
    }
}
