package com.lorribex.helpers;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic and comparisons in the default time zone. Differences are the second date minus
 * the first; comparisons are strict and false when either date is null.
 */
public class DateHelper {

    public static Date addSeconds(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    public static Date addMinutes(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addHours(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    /**
     * Calendar days, so the wall-clock time is kept across a daylight-saving change.
     */
    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * The calendar day of date with the time of day of time. Without a time (or a date) the date
     * is returned as it is.
     */
    public static Date mergeTime(Date date, Date time) {
        if (date == null || time == null) {
            return date;
        }
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime(time);
        return withTime(date, timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE),
                timeCalendar.get(Calendar.SECOND), timeCalendar.get(Calendar.MILLISECOND));
    }

    public static Date beginningOfDay(Date date) {
        return withTime(date, 0, 0, 0, 0);
    }

    /**
     * 23:59:59.000 of the day.
     */
    public static Date endOfDay(Date date) {
        return withTime(date, 23, 59, 59, 0);
    }

    /**
     * Whole seconds from first to second, negative when second is earlier.
     */
    public static long secondsDifferent(Date first, Date second) {
        return millisecondsDifferent(first, second) / 1000L;
    }

    public static long millisecondsDifferent(Date first, Date second) {
        return second.getTime() - first.getTime();
    }

    public static boolean isEqualToDate(Date first, Date second) {
        return first != null && first.equals(second);
    }

    public static boolean isGreaterThanDate(Date first, Date second) {
        return first != null && second != null && first.after(second);
    }

    public static boolean isLessThanDate(Date first, Date second) {
        return first != null && second != null && first.before(second);
    }

    private static Date withTime(Date date, int hour, int minute, int second, int millisecond) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return calendar.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

}
