/*
 * Converts epoch milliseconds and date strings into formatted text, with GMT as the reference
 * zone. Each method builds a new SimpleDateFormat on every call, so calls share no formatter
 * state. Any null pattern falls back to "yyyy-MM-dd HH:mm:ss".
 */
package com.valderix.fro.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {

    private static DateHelper instance;

    private DateHelper() {
    }

    public static DateHelper getInstance() {
        if (instance == null) {
            synchronized (DateHelper.class) {
                if (instance == null) {
                    instance = new DateHelper();
                }
            }
        }
        return instance;
    }

    @SuppressLint("SimpleDateFormat")
    public String formatDate(long timestamp, boolean fileFriendly, String pattern) {
        // fileFriendly overrides any pattern passed in and gives underscore-only output. The time
        // is rendered in GMT, not the device zone. Example: 3600000 ms shows its time part as
        // 01:00:00, or as 01_00_00 when fileFriendly is set.
        if (fileFriendly)
            pattern = "yyyy_MM_dd_HH_mm_ss";
        else if (pattern == null)
            pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = df.format(new Date(timestamp));
        return date;
    }

    @SuppressLint("SimpleDateFormat")
    public String convertDate(String strDate, String pattern, String dstPattern) {
        // Null and empty input both return "". Text that fails to parse is returned unchanged.
        if (strDate != null) {
            if (strDate.isEmpty())
                return "";
            if (pattern == null) {
                pattern = "yyyy-MM-dd HH:mm:ss";
            }
            if (dstPattern == null) {
                dstPattern = "yyyy-MM-dd HH:mm:ss";
            }
            // The parser keeps the device's default zone while the output formatter uses GMT. The
            // clock time therefore shifts by the device offset: "12:00:00" read on a GMT+8 device
            // prints as "04:00:00".
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Date date = null;
            try {
                date = sdf.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date == null)
                return strDate;

            SimpleDateFormat sdfDest = new SimpleDateFormat(dstPattern);
            sdfDest.setTimeZone(TimeZone.getTimeZone("GMT"));
            String destDate = sdfDest.format(date);
            return destDate;

        }
        return "";
    }

    @SuppressLint("SimpleDateFormat")
    public String convertDateToLocal(String strDate, String pattern, String dstPattern) {
        if (strDate != null) {
            if (strDate.isEmpty())
                return "";
            if (pattern == null) {
                pattern = "yyyy-MM-dd HH:mm:ss";
            }
            if (dstPattern == null) {
                dstPattern = "yyyy-MM-dd HH:mm:ss";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            // This is the mirror of convertDate: input is read as GMT and written in the device
            // zone. "12:00:00" becomes "20:00:00" on a GMT+8 device. Null, empty and unparseable
            // input behave as in convertDate.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = null;
            try {
                date = sdf.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date == null)
                return strDate;

            SimpleDateFormat sdfDest = new SimpleDateFormat(dstPattern);
            sdfDest.setTimeZone(TimeZone.getDefault());
            String destDate = sdfDest.format(date);
            return destDate;

        }
        return "";
    }

}
