/*
 * Starts TCActivity from an intent that names its screen by class name and carries a title and an
 * id, then checks which fragment it holds, the arguments it got and the action bar title.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.melvovio.app.utils.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCActivityTest {

    /**
     * Fragments are created by class name, so this empty screen must be a public static class with
     * a no-argument constructor.
     */
    public static class Screen extends BaseFragment {
    }

    /**
     * Every extra goes on the same intent; the first test shows that id reaches the fragment's
     * arguments and the title reaches the action bar.
     */
    static Intent intentFor(String screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class);
        intent.putExtra(Navigator.EXTRA_SCREEN, screen);
        intent.putExtra(Navigator.EXTRA_TITLE, "Named");
        intent.putExtra("id", "42");
        return intent;
    }

    @Test
    public void showsTheNamedScreenWithItsArgumentsAndTitle() {
        TCActivity activity = Robolectric.buildActivity(TCActivity.class, intentFor(Screen.class.getName())).setup().get();
        assertTrue(activity.getFragment() instanceof Screen);
        assertEquals("42", activity.getFragment().getArguments().getString("id"));
        assertEquals("Named", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void closesOnAScreenThisAppDoesNotHold() {
        // No class of this name exists in the test build, so the activity finishes at once.
        TCActivity activity = Robolectric.buildActivity(TCActivity.class, intentFor("com.melvovio.app.modules.notes.NotesFragment")).setup().get();
        assertTrue(activity.isFinishing());
    }
}
