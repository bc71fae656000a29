package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/**
 * Registers each shown screen with the module it shows (the module's type id, "list" or "detail",
 * and the shown item's id): the registration is reported to analytics as a screen view.
 */
public class PluginManager {

    public static String getKey(String type, String view, String id) {
        return type + "|" + view + "|" + id;
    }

    public static void register(Fragment fragment, String key) {
        Analytics.instance.trackEvent("view", fragment.getClass().getName(), key);
    }
}
