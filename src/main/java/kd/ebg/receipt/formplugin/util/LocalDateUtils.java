/*
 * Converts Date to LocalDate, expands a date range into a list of yyyyMM months, and turns a month
 * into its first or last day string.
 */
package kd.ebg.receipt.formplugin.util;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalDateUtils {
    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    public static LocalDate date2LocalDate(Date d) {
        if (d == null) {
            return null;
        }
        // java.sql.Date is handled first because its toInstant throws
        // UnsupportedOperationException.
        if (d instanceof java.sql.Date) {
            return ((java.sql.Date) d).toLocalDate();
        }
        // Other dates take their calendar day in the system default zone.
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 起止日期（yyyy-MM-dd）之间的月份（yyyyMM），升序，含首尾
     */
    public static List<String> getMonthBetweenTrans(String start, String end) {
        // Only the first ten characters are parsed, so timestamps also work; shorter strings
        // throw.
        YearMonth from = YearMonth.from(LocalDate.parse(start.substring(0, 10)));
        YearMonth to = YearMonth.from(LocalDate.parse(end.substring(0, 10)));
        List<String> months = new ArrayList<>(16);
        // A start after the end yields an empty list.
        for (YearMonth m = from; !m.isAfter(to); m = m.plusMonths(1)) {
            months.add(m.format(MONTH));
        }
        return months;
    }

    public static String getStartDateByMonth(String yyyyMM) {
        return YearMonth.parse(yyyyMM, MONTH).atDay(1).format(DAY);
    }

    public static String getEndDateByMonth(String yyyyMM) {
        // atEndOfMonth accounts for month length and leap years.
        return YearMonth.parse(yyyyMM, MONTH).atEndOfMonth().format(DAY);
    }
}
