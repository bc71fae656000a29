/*
 * Unregisters a broadcast receiver so that a second call, or a call for a receiver never
 * registered, only logs instead of failing.
 */
package com.melvovio.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;

public class ReceiverUtils {

    /**
     * Unregisters the receiver; one that is not registered (any more) is left as it is.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            Logger.instance.log("ReceiverUtils", "not registered: " + receiver);
        }
    }
}
