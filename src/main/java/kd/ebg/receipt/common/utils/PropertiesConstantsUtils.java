/*
 * Looks up fixed text by key from an immutable map, falling back to returning the key itself.
 */
package kd.ebg.receipt.common.utils;

import java.util.Map;

/**
 * 常量文本
 */
public class PropertiesConstantsUtils {
    private static final Map<String, String> VALUES = Map.of(
            // 旧版前置机代理程序不认识请求类型时返回的错误信息
            "UN_KNOW_REQUEST_TYPE", "unknown request type");

    /**
     * 未定义的键返回键本身
     */
    public static String getValue(String key) {
        return VALUES.getOrDefault(key, key);
    }
}
