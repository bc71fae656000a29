/*
 * Resolves each key to a resource id by name in the app's own package on every call, then reads
 * the string or colour. An unknown key gives an empty string, the caller's default, or black.
 * getSetting returns a saved preference string when one exists and otherwise the resource text.
 */
package localization;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.melvovio.app.App;

/**
 * Texts, colours and settings of the event, looked up by key as Android resources (res/values).
 * A setting may be overridden in the app's preferences under the same key.
 */
public class LocalizedStrings {

    private static int id(String key, String type) {
        Context context = App.context();
        // getIdentifier returns 0 when no resource of that name and type exists, and every caller
        // checks for that 0 before reading.
        return context.getResources().getIdentifier(key, type, context.getPackageName());
    }

    public static String getString(String key) {
        int id = id(key, "string");
        return id == 0 ? "" : App.context().getString(id);
    }

    public static String get(String key, String defaultValue) {
        int id = id(key, "string");
        return id == 0 ? defaultValue : App.context().getString(id);
    }

    public static int getColor(String key) {
        int id = id(key, "color");
        return id == 0 ? Color.BLACK : App.context().getResources().getColor(id, null);
    }

    public static String getSetting(String key) {
        return PreferenceManager.getDefaultSharedPreferences(App.context()).getString(key, getString(key));
    }
}
