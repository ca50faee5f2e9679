// Replaces the EBG framework's LocalDateUtil (kd.ebg.egf.common.utils): java.time helpers.
package kd.ebg.egf.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class LocalDateUtil {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    private LocalDateUtil() {
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static LocalDateTime getFirstTimeByDate(Date date) {
        return date == null ? null : toLocalDate(date).atStartOfDay();
    }

    /** 23:59:59 of that day (whole seconds, so that database timestamps do not round it into the next day). */
    public static LocalDateTime getLastTimeByDate(Date date) {
        return date == null ? null : toLocalDate(date).atTime(LocalTime.of(23, 59, 59));
    }

    public static Date localDateTime2Date(LocalDateTime dateTime) {
        return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static String formatLocalDateTime(LocalDateTime dateTime, String pattern) {
        return dateTime == null ? null : dateTime.format(DateTimeFormatter.ofPattern(pattern));
    }

    /** Formats the date with the java.time pattern ("yyyy" is the calendar year, "YYYY" the week-based year). */
    public static String formatDate(LocalDate date, String pattern) {
        return date == null ? null : date.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String formatDate(LocalDate date) {
        return formatDate(date, DEFAULT_PATTERN);
    }
}
