package com.melvovio.app.utils;

import android.text.format.DateUtils;

public class DateFormatter {

    /**
     * The time relative to now, e.g. "5 minutes ago" or "in 2 days".
     */
    public static String formatRelative(long millis) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
