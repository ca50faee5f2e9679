/*
 * Turns dates and date-like filter values into strings in the FORMAT pattern, converting each
 * value through toDateTime.
 */
package kd.ebg.receipt.formplugin.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 苍穹列表过滤用的日期字符串（yyyy-MM-dd HH:mm:ss）
 */
public class CosmicDateUtil {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static String getMonthFirstDay(LocalDate d) {
        return d.withDayOfMonth(1).atStartOfDay().format(FORMAT);
    }

    public static String getMonthEndDay(LocalDate d) {
        // Returns midnight at the start of the month's last day, for example day 29 in February of
        // a leap year.
        return d.withDayOfMonth(d.lengthOfMonth()).atStartOfDay().format(FORMAT);
    }

    public static String timeTranslate(Object filterValue) {
        return toDateTime(filterValue).format(FORMAT);
    }

    public static String timeTranslateBeforeDay(Object filterValue) {
        return toDateTime(filterValue).minusDays(1).format(FORMAT);
    }

    private static LocalDateTime toDateTime(Object value) {
        // java.sql.Date is tested before java.util.Date because it is a subclass whose toInstant
        // throws UnsupportedOperationException.
        if (value instanceof java.sql.Date) {
            return ((java.sql.Date) value).toLocalDate().atStartOfDay();
        }
        if (value instanceof Date) {
            // Other Date values go through Timestamp to get the local wall-clock time in the
            // default time zone.
            return new java.sql.Timestamp(((Date) value).getTime()).toLocalDateTime();
        }
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        String text = String.valueOf(value).trim();
        // Strings longer than ten characters must match yyyy-MM-dd HH:mm:ss, while shorter ones
        // are read as ISO yyyy-MM-dd at midnight; null becomes the text null and fails to parse.
        return text.length() > 10 ? LocalDateTime.parse(text, FORMAT) : LocalDate.parse(text).atStartOfDay();
    }
}
