/*
 * Writes debug and error messages to the Android log through one shared instance.
 */
package com.melvovio.app.utils;

public class Logger {

    public static final Logger instance = new Logger();

    public void log(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
