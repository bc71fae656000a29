/*
 * Every method except getLoginMode reads the private preference file user_session. isLoggedIn
 * checks only that an "id" key exists. getCurrentUser copies every stored entry into a DataRow.
 * The login mode comes from the event settings, not from the session file.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.DataRow;

import localization.LocalizedStrings;

/**
 * The signed-in user: the full app's login stores the user's fields (id, firstname, name,
 * company, imageurl, ...) in these preferences; no "id" means logged out.
 */
public class UserSession {

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return preferences(context).contains("id");
    }

    public static DataRow getCurrentUser(Context context) {
        DataRow user = new DataRow();
        for (java.util.Map.Entry<String, ?> entry : preferences(context).getAll().entrySet()) {
            // String.valueOf turns non-string preference values, such as booleans or numbers, into
            // text, so every field of the row is a string.
            user.values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return user;
    }

    public static String getLoginMode(Context context) {
        // The context is not used; the mode is read as an event setting, which a saved preference
        // of the same key can override.
        return LocalizedStrings.getSetting("loginmode");
    }

    /**
     * Reloads the stored session from disk when it was changed there (by another process).
     */
    public static void refresh(Context context) {
        context.getSharedPreferences("user_session", Context.MODE_MULTI_PROCESS);
    }

    /** The signed-in user's registrant id (the "id" of the user). */
    public static String getRegistrantId(Context context) {
        // Null when logged out, since the absence of "id" is what isLoggedIn treats as logged out.
        return preferences(context).getString("id", null);
    }

    /** The signed-in user's attendee id. */
    public static String getAttendeeId(Context context) {
        return preferences(context).getString("attendeeid", null);
    }
}
