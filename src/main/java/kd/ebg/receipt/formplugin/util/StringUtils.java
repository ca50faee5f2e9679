/*
 * Null-safe emptiness, blankness and equality checks.
 */
package kd.ebg.receipt.formplugin.util;

/**
 * 模块的字符串判断；EBGStringUtils、front.api 的 StringUtils 与 StringUtil 都以此为准
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // Blank also covers whitespace-only text, since trim removes leading and trailing
        // characters up to the space code.
        return s == null || s.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        // Two nulls compare equal; a null against a non-null does not.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
