package kd.ebg.receipt.common.core.utils;

import kd.ebg.receipt.formplugin.util.StringUtils;

/**
 * 字符串判断，即模块的 StringUtils
 */
public class EBGStringUtils extends StringUtils {
}
