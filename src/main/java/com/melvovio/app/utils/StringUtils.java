package com.melvovio.app.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * First and last name joined by a space, leaving out a missing part.
     */
    public static String fullName(String first, String last) {
        return ((first == null ? "" : first.trim()) + " " + (last == null ? "" : last.trim())).trim();
    }

    public static String getFullName(String first, String last) {
        return fullName(first, last);
    }

    /**
     * The first letters of first and last name, upper-cased, leaving out a missing part.
     */
    public static String getInitials(String first, String last) {
        return (initial(first) + initial(last)).toUpperCase();
    }

    private static String initial(String part) {
        return part == null || part.trim().isEmpty() ? "" : new String(Character.toChars(part.trim().codePointAt(0)));
    }

    /**
     * The text with its HTML character references (such as &amp; or &#39;) turned into characters.
     */
    public static String unescapeHtml(String text) {
        return org.apache.commons.text.StringEscapeUtils.unescapeHtml4(text);
    }
}
