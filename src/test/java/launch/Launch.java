/*
 * Starts TCActivity on one screen chosen by system properties and prints what it shows. It starts
 * an EventServer, saves its URL as server_url, runs an optional SQL file against the app's
 * database and builds the intent from screen, title and extras. After about three real seconds of
 * pumping the main looper it prints the action bar title, a line when the activity has closed, and
 * the text of every visible TextView.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import database.Database;
import stubs.EventServer;

/**
 * The launch example (README): starts TCActivity on a named screen with given extras, under
 * Robolectric, against the stand-in server, and prints what the screen shows.
 * -Dscreen=fragment class, -Dextras=key=value,..., -Ddata=SQL file loaded into the app's
 * database, -Dseed=the stand-in's data file.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // The server is stopped in the finally block even when the screen fails to start.
        EventServer server = new EventServer(0, System.getProperty("seed", "stubs/seed.json")).start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("server_url", server.baseUrl()).commit();
            String data = System.getProperty("data", "");
            if (!data.isEmpty()) {
                // Statements are split at a semicolon that ends a line, so a semicolon inside a
                // line stays in its statement; pieces of only whitespace are skipped.
                for (String statement : new String(Files.readAllBytes(Paths.get(data)), "UTF-8").split(";\\s*\n")) {
                    if (!statement.trim().isEmpty()) Database.getDatabase().execSQL(statement);
                }
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class);
            intent.putExtra(Navigator.EXTRA_SCREEN, System.getProperty("screen", "app.leaderboard.LeaderboardFragment"));
            intent.putExtra(Navigator.EXTRA_TITLE, System.getProperty("title", ""));
            // Pairs are split at commas and then at the first equals sign, so a value may hold =
            // but not a comma; a piece with no = is skipped, and an empty extras property adds
            // nothing.
            for (String pair : System.getProperty("extras", "").split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    // Only the exact strings true and false become booleans, for flags such as
                    // shareEnabled; every other value goes in as a string.
                    if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                    else intent.putExtra(kv[0], kv[1]);
                }
            }
            TCActivity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
            long end = SystemClock.uptimeMillis() + 3000;
            // Runs three real seconds regardless of when loading ends, each round running due
            // work, sleeping 50 ms and moving the looper 50 ms on.
            while (end > SystemClock.uptimeMillis()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            }
            System.out.println("title: " + (activity.getSupportActionBar() != null ? activity.getSupportActionBar().getTitle() : ""));
            // A finishing activity means TCActivity could not find the screen; otherwise an empty
            // line is printed.
            System.out.println(activity.isFinishing() ? "(closed: the screen is not in this app)" : "");
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, so text under a GONE or
        // INVISIBLE container is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, so the text comes out in layout order, depth first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
