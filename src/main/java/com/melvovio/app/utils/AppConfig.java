/*
 * Holds the app id, read once from the "app_id" setting when the class first loads.
 */
package com.melvovio.app.utils;

import localization.LocalizedStrings;

/**
 * The app's own identity towards the event platform.
 */
public class AppConfig {

    public static String appId = LocalizedStrings.getSetting("app_id");
}
