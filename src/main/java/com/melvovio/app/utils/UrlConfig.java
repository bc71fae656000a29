/*
 * Joins the configured server address and a relative path with exactly one slash between them.
 */
package com.melvovio.app.utils;

import android.content.Context;

import localization.LocalizedStrings;

/**
 * Addresses of the event platform's API: the base address is the "server_url" setting, and a
 * path is taken relative to it.
 */
public class UrlConfig {

    public static String getUrl(Context context, String path) {
        String base = LocalizedStrings.getSetting("server_url");
        // A base "b" or "b/" with a path "x" or "/x" gives "b/x" in each case.
        return (base.endsWith("/") ? base : base + "/") + (path.startsWith("/") ? path.substring(1) : path);
    }
}
