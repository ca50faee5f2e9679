/*
 * Adds aliases, phone and e-mail checks, and list paging on top of StringUtils.
 */
package kd.ebg.receipt.formplugin.util;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * StringUtils 之外的字符串工具；isNullOrEmpty、isNil 即 isEmpty、isBlank
 */
public class StringUtil extends StringUtils {
    private static final Pattern CHINA_PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNil(String s) {
        return isBlank(s);
    }

    public static boolean isNotNil(String s) {
        return !isNil(s);
    }

    /**
     * 中国大陆手机号
     */
    public static boolean isChinaPhoneLegal(String s) {
        // Eleven digits, starting with 1 and then 3 to 9, after trimming; null returns false.
        return s != null && CHINA_PHONE.matcher(s.trim()).matches();
    }

    public static boolean isEmail(String s) {
        // Requires a local part of word characters, dots, plus signs or hyphens, then @ and at
        // least two dot-separated domain labels.
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    /**
     * 第pageIndex页（从0开始）的数据
     */
    public static <T> List<T> limitByIndexAndSize(List<T> list, int pageIndex, int pageSize) {
        int from = pageIndex * pageSize;
        // With 25 items and pageSize 10, page 2 starts at 20 and returns five items, while page 3
        // starts at 30 and gives an empty list. The result is a subList view of the input.
        if (list == null || pageIndex < 0 || pageSize <= 0 || from >= list.size()) {
            return Collections.emptyList();
        }
        return list.subList(from, Math.min(list.size(), from + pageSize));
    }
}
