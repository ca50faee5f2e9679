package kd.ebg.receipt.common.front.api.boot.utils;

/**
 * 字符串判断，即模块的 kd.ebg.receipt.formplugin.util.StringUtils
 */
public class StringUtils extends kd.ebg.receipt.formplugin.util.StringUtils {
}
