/*
 * Collects analytics events as text in an in-memory list. Every track method funnels into
 * trackEvent, which joins its values with "|" and appends the result while holding the instance's
 * lock.
 */
package com.melvovio.app.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service: it records what it is given.
 */
public class Analytics {

    public static final Analytics instance = new Analytics();

    /**
     * Only trackEvent appends to this list. For example, trackView("agenda", "7") adds
     * "view|agenda|7".
     */
    public final List<String> events = new ArrayList<>();

    public synchronized void trackEvent(String... values) {
        events.add(TextUtils.join("|", values));
    }

    public void trackView(String screen, String id) {
        trackEvent("view", screen, id);
    }

    public void logAction(String category, String action, String label) {
        trackEvent(category, action, label);
    }

    public void trackScreen(String screen, String id, String name) {
        trackEvent("screen", screen, id, name);
    }
}
