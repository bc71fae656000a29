/*
 * Formats dates and times: a fixed-pattern timestamp, plus time, date and relative texts in the
 * device's formats.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times as the device shows them.
 */
public class DateFormatter {

    public static String getCurrentTimestamp() {
        // Uses the local time zone. Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * The time, written in the pattern, in the device's time format; the text as given when it is
     * no such time.
     */
    public static String formatTime(Context context, String time, String pattern) {
        try {
            // Locale.ENGLISH makes month and day names in the pattern parse as English. parse
            // reads from the start of the text, so trailing text after a match is ignored.
            Date date = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(time);
            return DateFormat.getTimeFormat(context).format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    public static String formatDate(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }

    /**
     * The time relative to now, e.g. "5 minutes ago" or "in 2 days".
     */
    public static String formatRelative(long millis) {
        // The smallest step is a minute, so spans shorter than that are still expressed in
        // minutes, not seconds.
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
