/*
 * Starts ACTION_VIEW intents for web and document links and writes calendar events through the
 * CalendarContract provider. addCalendarEvent parses both dates, picks the calendar with the
 * lowest id, stores the event in the device's default time zone, and takes the new event id from
 * the inserted URI.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hands addresses, documents and calendar entries to the device.
 */
public class ActionUtils {

    /**
     * startActivity throws ActivityNotFoundException when no installed app can view the link.
     */
    public static void openUrl(Fragment fragment, String url) {
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openDocument(Context context, String documentLink) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(documentLink)));
    }

    /**
     * Inserts the event ("yyyy-MM-dd HH:mm:ss" start and end) into the device's first calendar;
     * its id, or -1 when it could not be inserted.
     */
    public static long addCalendarEvent(Context context, String startDate, String endDate, String title, String description, String location, boolean allDay) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        ContentValues values = new ContentValues();
        try {
            // A malformed date throws ParseException and a null one NullPointerException; either
            // one stops the insert before the calendar list is queried.
            values.put(CalendarContract.Events.DTSTART, format.parse(startDate).getTime());
            values.put(CalendarContract.Events.DTEND, format.parse(endDate).getTime());
        } catch (ParseException | NullPointerException e) {
            Logger.instance.error("ActionUtils", "no calendar dates: " + startDate + " " + endDate);
            return -1;
        }
        values.put(CalendarContract.Events.CALENDAR_ID, firstCalendarId(context));
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        // SimpleDateFormat parsed the dates in the default time zone as well, so start, end and
        // the stored zone agree.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri event = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        // The provider's URI ends in the new row id, so .../events/42 gives 42; when insert
        // returns null, -1 is returned.
        return event != null ? Long.parseLong(event.getLastPathSegment()) : -1;
    }

    private static long firstCalendarId(Context context) {
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, CalendarContract.Calendars._ID)) {
            // Calendars are sorted by _ID, so the first row has the lowest id; with no cursor or
            // no calendar, id 1 is used.
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 1;
        }
    }
}
