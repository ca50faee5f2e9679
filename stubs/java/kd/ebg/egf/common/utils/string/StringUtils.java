// Replaces the EBG framework's StringUtils (kd.ebg.egf.common.utils.string): null-safe string helpers.
package kd.ebg.egf.common.utils.string;

public final class StringUtils {

    private StringUtils() {
    }

    /** A message ready for display: never null, trimmed, with line breaks and tabs as single spaces. */
    public static String norm(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll("[\\r\\n\\t]+", " ").trim();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
