/*
 * Turns a time zone id into its short display name in the device's language.
 */
package com.melvovio.app.utils;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneFormatter {

    /**
     * The short name of the time zone ("CET"), or "" when there is none.
     */
    public static String format(String timeZoneId) {
        if (StringUtils.isBlank(timeZoneId)) {
            return "";
        }
        TimeZone zone = TimeZone.getTimeZone(timeZoneId);
        // Picks the daylight-saving name by the current moment, not by any event's date.
        return zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT, Locale.getDefault());
    }
}
