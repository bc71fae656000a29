/*
 * Shapes single values for display: one upper-case initial, and a text folded onto one line.
 */
package com.melvovio.app.utils;

/**
 * Text shaping for display.
 */
public class TextFormatter {

    /**
     * The first letter of the value in upper case, or "" when it has none.
     */
    public static String getInitial(String value) {
        return StringUtils.getInitials(value, null);
    }

    /**
     * The text on one line: trimmed, each run of white space (line breaks included) one space.
     */
    public static CharSequence format(String text) {
        // "  a\n\n b " becomes "a b", and null becomes "".
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }
}
