package app.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app79247924.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.Database;
import stubs.EventServer;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailFragmentTest {

    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = new EventServer(0, "stubs/seed.json").start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.baseUrl()).commit();
        sql("INSERT INTO events VALUES ('1', 'Expo', 'Europe/Brussels')",
                "INSERT INTO sessions (id, eventid, parentid, name, date, starttime, endtime, startdate, enddate) VALUES"
                        + " ('7', '1', '0', 'Keynote', '12/03/2025', '09:00', '10:30', '2025-03-12 09:00:00', '2025-03-12 10:30:00')");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void sql(String... statements) {
        for (String statement : statements) Database.getDatabase().execSQL(statement);
    }

    static TCActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class);
        intent.putExtra(Navigator.EXTRA_SCREEN, SessionDetailFragment.class.getName());
        intent.putExtra("id", id);
        TCActivity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsTheSessionHeader() {
        TCActivity activity = open("7");
        assertFalse(activity.isFinishing());
        assertEquals("Keynote", ((TextView) activity.findViewById(R.id.name)).getText().toString());
    }
}
