package com.valderix.fro.expressUser.util;

import android.app.AlarmManager;
import android.text.TextUtils;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.util.DateHelper;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Utility methods related to dates.
 */
@SuppressWarnings("unused")
public final class DateUtils {
    private static final Date sharedDate = new Date();

    /**
     * Parse a date string to {@link Date} using the pattern "yyyy-MM-dd HH:mm:ss".
     *
     * @param str The text to parse.
     * @return A parsed date object or null if the parsing fails.
     * @see #parseWithPattern(String, String)
     */
    public static Date parseDefault(String str) {
        return parseWithPattern(str, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date parseWithPattern(String str, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            // Null or empty text returns null without parsing, and a parse failure also returns
            // null. A new formatter is made per call because SimpleDateFormat keeps mutable state.
            return TextUtils.isEmpty(str) ? null : dateFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, with January as 1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    public static int yearsSince(Date date) {
        Calendar pastCal = Calendar.getInstance();
        pastCal.setTime(date);
        Calendar nowCal = Calendar.getInstance();
        // Calendar years are counted inclusively, so a past date earlier in the current year gives
        // 1. A date that is not before now gives 0.
        if (nowCal.after(pastCal)) return nowCal.get(Calendar.YEAR) - pastCal.get(Calendar.YEAR) + 1;
        else return 0;
    }

    public static long secondsBetween(Date start, Date end) {
        if (start == null || end == null) return 0;

        BigInteger recentInSeconds = BigInteger.valueOf(start.getTime());
        BigInteger previousInSeconds = BigInteger.valueOf(end.getTime());
        BigInteger divider = BigInteger.valueOf(1000);

        // The result is start minus end, so it is positive only when start is later. Division
        // truncates toward zero, so 2,500 ms gives 2 and -2,500 ms gives -2.
        BigInteger result = (recentInSeconds.subtract(previousInSeconds)).divide(divider);
        return result.longValue();
    }

    public static String formatDateString(String str, String format) {
        Date date = parseServerTime(str);
        return date == null ? "" : formatWithPattern(date, format);
    }

    public static Date parseServerTime(String serverTime) {
        String stringToParse = DateHelper.getInstance().convertDateToLocal(serverTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
        return parseDefault(stringToParse);
    }

    public static String formatWithPattern(Date date, String pattern) {
        // A fixed locale keeps the output independent of the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        return format.format(date);
    }

    /**
     * Formats date string in a user-friendly way. If elapsed time is requested and the date happens
     * before the current time, the duration since then will be returned. If the date is today or
     * matches {@link #isTomorrow(Date)}, the format "HH:mm" will be used. Otherwise "MM.dd HH:mm"
     * is used within the current year and "yy.MM.dd HH:mm" for other years.
     *
     * @param date           The {@link Date} to be formatted.
     * @param includeElapsed Whether elapsed time should be included.
     * @return A formatted string.
     */
    public static String formatRelative(Date date, boolean includeElapsed) {
        // With includeElapsed, every past date takes the elapsed form. The calendar patterns then
        // apply only to dates not in the past.
        if (includeElapsed && isPast(date)) {
            return formatElapsed(date);
        }

        String pattern;
        if (!isToday(date) && !isTomorrow(date)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            pattern = calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? "MM.dd HH:mm" : "yy.MM.dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return formatWithPattern(date, pattern);
    }

    /**
     * Whether the given date is before the current time.
     */
    public static boolean isPast(Date date) {
        return date != null && date.getTime() < System.currentTimeMillis();
    }

    /**
     * Formats the duration elapsed since the given date to now. The duration is formatted to the best
     * representative unit. Currently it supports minute, hour and day.
     *
     * @param date The date that elapse starts.
     * @return A formatted string. If the parameter is null, then "0" is returned.
     */
    public static String formatElapsed(Date date) {
        return formatDuration(date, new Date());
    }

    /**
     * Formats the duration between the two given date. The duration is formatted to the best
     * representative unit. Currently it supports minute, hour and day.
     *
     * @param start The start date.
     * @param end   The end date.
     * @return A formatted string. If any of the parameters is null, then "0" is returned.
     */
    public static String formatDuration(Date start, Date end) {
        if (start == null || end == null) return "0";
        long startTime = start.getTime();
        long endTime = end.getTime();
        long millis = endTime - startTime;

        // If end is not after start the result is "0". Everything below works in milliseconds,
        // with INTERVAL_HOUR at 3,600,000 and INTERVAL_DAY at 86,400,000.
        if (millis <= 0) return "0";
        if (millis < AlarmManager.INTERVAL_HOUR) {
            // Anything under one minute is shown as 1 minute, not 0.
            if (millis < 1000 * 60)
                return String.format(Locale.CHINA, ExpressApplication.getInstance().getString(R.string.dateFormatMin), 1);
            else
                return String.format(Locale.CHINA, ExpressApplication.getInstance().getString(R.string.dateFormatMin), millis / (1000 * 60));
        } else if (millis < AlarmManager.INTERVAL_DAY) {
            // Whole minutes left over after the full hours, truncated. 90 minutes gives 1 hour and
            // 30 minutes; 2 hours and 59 seconds gives minute 0 and the hour-only format.
            long minute = millis % AlarmManager.INTERVAL_HOUR / (1000 * 60);
            if (minute == 0) return String.format(Locale.CHINA, ExpressApplication.getInstance().getString(R.string.dateFormatHour), millis / AlarmManager.INTERVAL_HOUR);
            else
                return String.format(Locale.CHINA, ExpressApplication.getInstance().getString(R.string.dateFormatHourMin), millis / AlarmManager.INTERVAL_HOUR, minute);
        } else {
            // Whole hours left over after the full days. 26 hours gives 1 day and 2 hours; exactly
            // 48 hours gives the day-only format with 2.
            long hour = millis % AlarmManager.INTERVAL_DAY / AlarmManager.INTERVAL_HOUR;
            if (hour == 0) return String.format(Locale.CHINA, ExpressApplication.getInstance().getString(R.string.dateFormatDay), millis / AlarmManager.INTERVAL_DAY);
            else
                return String.format(Locale.CHINA, ExpressApplication.getInstance().getString(R.string.dateFormatDayHour), millis / AlarmManager.INTERVAL_DAY, hour);
        }
    }

    public static boolean isToday(Date date) {
        Calendar nowCal = Calendar.getInstance();
        Calendar pastCal = Calendar.getInstance();
        pastCal.setTime(date);
        // Year and day of year are compared in the default time zone, so two times on the same
        // local calendar day match.
        return nowCal.get(Calendar.YEAR) == pastCal.get(Calendar.YEAR)
                && nowCal.get(Calendar.DAY_OF_YEAR) == pastCal.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isTomorrow(Date date) {
        Calendar nowCal = Calendar.getInstance();
        Calendar pastCal = Calendar.getInstance();
        pastCal.setTime(date);
        return nowCal.get(Calendar.YEAR) == pastCal.get(Calendar.YEAR)
                && nowCal.get(Calendar.DAY_OF_YEAR) == pastCal.get(Calendar.DAY_OF_YEAR) - 1;
    }

    public static String formatTimeOfDay(long timestamp) {
        // The one static Date is mutated on every call instead of allocating a new one.
        sharedDate.setTime(timestamp);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return dateFormat.format(sharedDate);
    }

    public static String formatHourMinute(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return dateFormat.format(date);
    }

    public static String formatNow(String pattern) {
        SimpleDateFormat simpleDateFormat = null;
        try {
            if (pattern != null) simpleDateFormat = new SimpleDateFormat(pattern, Locale.CHINA);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // A null pattern or one that SimpleDateFormat rejects falls back to the default pattern.
        if (simpleDateFormat == null) simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

        return simpleDateFormat.format(Calendar.getInstance().getTime());
    }

    public static boolean isBefore(Date sourceDate, Date targetData) {
        // This is true only when targetData is strictly later. Equal times or any null argument
        // give false.
        return sourceDate != null && targetData != null && targetData.getTime() > sourceDate.getTime();
    }
}
