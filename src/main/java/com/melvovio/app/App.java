/*
 * Stores the Application instance in a static field at onCreate so that static helpers can reach a
 * context; context() returns null until onCreate has run.
 */
package com.melvovio.app;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the static helpers (database, texts, session, network).
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context context() {
        return context;
    }
}
