/*
 * Computes the start and end day of named date ranges relative to today on the system clock, and
 * formats both as text. Fixed-offset ranges use their two day counts. Week and month ranges ignore
 * those counts and work from the current week's Monday or the first day of the month.
 */
package kd.ebg.receipt.formplugin.plugin.common;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

/**
 * 日期过滤的预置区间（今天、本周……），起止日期格式为 yyyy-MM-dd HH:mm:ss，结束日期为区间最后一天的零点
 */
public enum CompareEnum {
    TODAY("today", 0, 0),
    YESTERDAY("yesterday", 1, 1),
    LAST_7_DAYS("last7days", 6, 0),
    LAST_30_DAYS("last30days", 29, 0),
    THIS_WEEK("thisweek", -1, 0),
    LAST_WEEK("lastweek", -1, 0),
    THIS_MONTH("thismonth", -1, 0),
    LAST_MONTH("lastmonth", -1, 0);

    /**
     * The time part of the pattern is literal text, so every result ends in 00:00:00 whatever the
     * time of day.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd 00:00:00");

    private final String id;
    /** 开始日期距今天的天数，-1 表示按周或月计算 */
    private final int startDaysAgo;
    /**
     * Days before today for the end date; zero means today.
     */
    private final int endDaysAgo;

    CompareEnum(String id, int startDaysAgo, int endDaysAgo) {
        this.id = id;
        this.startDaysAgo = startDaysAgo;
        this.endDaysAgo = endDaysAgo;
    }

    /**
     * 未知的预置区间按今天处理
     */
    public static CompareEnum getCompareEnumByID(String id) {
        for (CompareEnum value : values()) {
            // Matching ignores case, so "Today" and "TODAY" both select TODAY.
            if (value.id.equalsIgnoreCase(id)) {
                return value;
            }
        }
        return TODAY;
    }

    public String getStartDate() {
        // Each call reads the clock again through range().
        return FORMAT.format(range()[0]);
    }

    public String getEndDate() {
        return FORMAT.format(range()[1]);
    }

    private LocalDate[] range() {
        LocalDate today = LocalDate.now();
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        switch (this) {
            case THIS_WEEK:
                return new LocalDate[]{monday, today};
            case LAST_WEEK:
                // Last week runs Monday to Sunday: from the Monday seven days before this week's
                // Monday to the Sunday just before this week's Monday.
                return new LocalDate[]{monday.minusWeeks(1), monday.minusDays(1)};
            case THIS_MONTH:
                return new LocalDate[]{today.withDayOfMonth(1), today};
            case LAST_MONTH:
                // Moving to day 1 before subtracting a month avoids day clamping: on the 31st, day
                // 1 minus one month is day 1 of the previous month, and that month's last day ends
                // the range.
                LocalDate first = today.withDayOfMonth(1).minusMonths(1);
                return new LocalDate[]{first, first.with(TemporalAdjusters.lastDayOfMonth())};
            default:
                // LAST_7_DAYS gives today minus 6 through today, which is seven days counting
                // today; YESTERDAY gives today minus 1 for both ends.
                return new LocalDate[]{today.minusDays(startDaysAgo), today.minusDays(endDaysAgo)};
        }
    }
}
