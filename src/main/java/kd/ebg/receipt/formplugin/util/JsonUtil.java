/*
 * Thin wrapper over fastjson's JSON.parseObject and JSON.toJSONString.
 */
package kd.ebg.receipt.formplugin.util;

import com.alibaba.fastjson.JSON;

/**
 * 对象与JSON互转，忽略未知属性
 */
public class JsonUtil {

    public static <T> T fromJson(String json, Class<T> type) {
        // Null, empty or whitespace-only input returns null instead of being parsed.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }
}
