package kd.ebg.receipt.formplugin.util;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil {
    private static final Pattern CHINA_PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNil(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotNil(String s) {
        return !isNil(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 中国大陆手机号
     */
    public static boolean isChinaPhoneLegal(String s) {
        return s != null && CHINA_PHONE.matcher(s.trim()).matches();
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    /**
     * 第pageIndex页（从0开始）的数据
     */
    public static <T> List<T> limitByIndexAndSize(List<T> list, int pageIndex, int pageSize) {
        int from = pageIndex * pageSize;
        if (list == null || pageIndex < 0 || pageSize <= 0 || from >= list.size()) {
            return Collections.emptyList();
        }
        return list.subList(from, Math.min(list.size(), from + pageSize));
    }
}
