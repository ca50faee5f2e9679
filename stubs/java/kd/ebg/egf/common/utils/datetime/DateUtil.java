// Replaces the EBG framework's DateUtil (kd.ebg.egf.common.utils.datetime): java.util.Date helpers, unchecked only.
package kd.ebg.egf.common.utils.datetime;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public final class DateUtil {

    private DateUtil() {
    }

    public static Date preDay(Date date) {
        return getLastDay(date, 1);
    }

    /** The day n days before, at its start (00:00:00). */
    public static Date getLastDay(Date date, int n) {
        return getNextDay(date, -n);
    }

    /** The day n days after, at its start (00:00:00). */
    public static Date getNextDay(Date date, int n) {
        ZoneId zone = ZoneId.systemDefault();
        return Date.from(date.toInstant().atZone(zone).toLocalDate().plusDays(n).atStartOfDay(zone).toInstant());
    }

    /** Calendar days from start's day to end's day (negative when end is earlier). */
    public static long getDayDiff(Date start, Date end) {
        ZoneId zone = ZoneId.systemDefault();
        return ChronoUnit.DAYS.between(start.toInstant().atZone(zone).toLocalDate(),
                end.toInstant().atZone(zone).toLocalDate());
    }

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses the start of text with the pattern; text after the matched part is ignored
     * ("2024-05-10 12:00:00" with "yyyy-MM-dd" gives 2024-05-10). Null or empty text gives null.
     */
    public static Date string2Date(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text.trim(), pos);
        if (date == null) {
            throw new IllegalArgumentException("Cannot parse date '" + text + "' with pattern " + pattern);
        }
        return date;
    }

    public static boolean isBefore(Date a, Date b) {
        return a.before(b);
    }

    /** The time as "yyyy-MM-dd HH:mm:ss" in the user's time zone (the JVM's zone here). */
    public static String transTimeZoneSystemToUser(Date date) {
        return formatDate(date, "yyyy-MM-dd HH:mm:ss");
    }
}
