/*
 * Builds a Module value holding type, view and id. On register, it sends one analytics event
 * naming the fragment's class and those three values.
 */
package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/**
 * Registers each shown screen with the module it shows (the module's type id, its view, "list" or
 * "detail", and the shown item's id): the registration is reported to analytics as a screen view.
 */
public class FragmentRegistry {

    public static final class Module {
        final String type, view, id;

        private Module(String type, String view, String id) {
            this.type = type;
            this.view = view;
            this.id = id;
        }
    }

    public static Module get(String type, String view, String id) {
        return new Module(type, view, id);
    }

    public static void register(Fragment fragment, Module module) {
        // Recorded as "view", the fragment class name, type, view and id joined by "|". For
        // example, get("10", "detail", "42") produces an event ending in "|10|detail|42".
        Analytics.instance.trackEvent("view", fragment.getClass().getName(), module.type, module.view, module.id);
    }
}
