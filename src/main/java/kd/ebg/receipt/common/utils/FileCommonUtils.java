/*
 * Normalizes file paths, refusing blank ones, and reads the test-environment flag from platform
 * settings.
 */
package kd.ebg.receipt.common.utils;

import java.io.File;
import java.nio.file.Paths;

import kd.bos.config.Settings;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.formplugin.util.StringUtils;

/**
 * 文件路径工具，以及测试环境标识（设置 test.env）
 */
public class FileCommonUtils {

    /**
     * 规范化路径，拒绝空路径
     */
    public static String checkPath(String path) {
        if (StringUtils.isBlank(path)) {
            throw new ReceiptException("The path is empty.");
        }
        // normalize removes only "." and name/".." pairs, so "a/./b/../c" becomes "a/c"; it
        // neither makes the path absolute nor checks that it exists.
        return Paths.get(path).normalize().toString();
    }

    public static File getFileByPath(String path) {
        return new File(checkPath(path));
    }

    public static boolean isTestEnv() {
        // Any value other than a case-insensitive "true" gives false, and so does a missing
        // setting.
        return Boolean.parseBoolean(Settings.get("test.env", "false"));
    }
}
