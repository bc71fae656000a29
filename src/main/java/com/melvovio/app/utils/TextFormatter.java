package com.melvovio.app.utils;

/**
 * Text shaping for display.
 */
public class TextFormatter {

    /**
     * The first letter of the value in upper case, or "" when it has none.
     */
    public static String getInitial(String value) {
        String text = value == null ? "" : value.trim();
        return text.isEmpty() ? "" : text.substring(0, 1).toUpperCase();
    }

    /**
     * The text on one line: trimmed, each run of white space (line breaks included) one space.
     */
    public static CharSequence format(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }
}
