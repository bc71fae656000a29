/*
 * Null-tolerant string helpers for names, time ranges, initials and HTML escaping.
 */
package com.melvovio.app.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * First and last name joined by a space, leaving out a missing part.
     */
    public static String fullName(String first, String last) {
        // Each part is trimmed before the join and the result is trimmed again, so (" Ann ", null)
        // gives "Ann" and (null, null) gives "".
        return ((first == null ? "" : first.trim()) + " " + (last == null ? "" : last.trim())).trim();
    }

    public static String getFullName(String first, String last) {
        return fullName(first, last);
    }

    /**
     * A plain text as the server's text fields hold it: HTML, so its characters are escaped.
     */
    public static String toRequestValue(String value) {
        // A null value becomes "", and characters such as < and & become their HTML entities.
        return value == null ? "" : android.text.TextUtils.htmlEncode(value);
    }

    public static boolean isBlank(String value) {
        // Unlike isEmpty, white space alone counts as blank.
        return value == null || value.trim().isEmpty();
    }

    /**
     * "09:00 - 10:30 CET": start and end around the separator, then the time zone when there is one.
     */
    public static String formatRange(String start, String separator, String end, String timeZone) {
        String range = start + " " + separator + " " + end;
        return isBlank(timeZone) ? range : range + " " + timeZone;
    }

    /**
     * The first letters of first and last name, upper-cased, leaving out a missing part.
     */
    public static String getInitials(String first, String last) {
        return (initial(first) + initial(last)).toUpperCase();
    }

    private static String initial(String part) {
        // Takes a whole code point, so a letter made of a surrogate pair is not split; ("ann",
        // "lee") gives "AL" after upper-casing.
        return isBlank(part) ? "" : new String(Character.toChars(part.trim().codePointAt(0)));
    }

    /**
     * The text with its HTML character references (such as &amp; or &#39;) turned into characters.
     */
    public static String unescapeHtml(String text) {
        return org.apache.commons.text.StringEscapeUtils.unescapeHtml4(text);
    }
}
