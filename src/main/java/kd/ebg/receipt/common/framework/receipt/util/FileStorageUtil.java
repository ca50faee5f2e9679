/*
 * Builds the per-day local working directory for downloaded bank files under the file.dir setting.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.bos.config.Settings;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

/**
 * 本地文件目录：&lt;file.dir&gt;/receipt/&lt;kind&gt;/&lt;bankVersion&gt;/&lt;yyyyMMdd&gt;
 */
public class FileStorageUtil {

    /**
     * 按需下载的银行文件的临时目录（当天），返回前确保目录存在
     */
    public static String getFileBatchBakPathByTransDate(String bankVersionId, String kind) {
        // file.dir defaults to files, a relative path; the date segment is today's date as
        // yyyyMMdd, not the transaction date.
        File dir = new File(Settings.get("file.dir", "files"), "receipt" + File.separator + kind + File.separator
                + bankVersionId + File.separator + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        // An existing folder skips mkdirs; otherwise a failed creation raises ReceiptException
        // with the absolute path.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new ReceiptException("Cannot create the folder " + dir.getAbsolutePath());
        }
        return dir.getAbsolutePath();
    }
}
