/*
 * Registers a broadcast receiver for a single action.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class LauncherUtils {

    /**
     * Registers the receiver for the app's own broadcast with that action.
     */
    public static void registerActionReceiver(Context context, String action, BroadcastReceiver receiver) {
        // From API 33 the receiver is registered as not exported, so only the app's own broadcasts
        // reach it. Older versions register without the flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }
}
