/*
 * Hosts every screen. onCreate puts the intent's title in the action bar, creates the fragment
 * class named by EXTRA_SCREEN through reflection, and installs it in android.R.id.content with the
 * intent's extras as its arguments. Back presses, activity results and permission results are
 * passed to that fragment, so a screen behaves as if it owned the activity.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.Navigator;

/**
 * The app's one activity: shows the fragment whose class the intent names, with the intent's
 * extras as its arguments and the intent's title in the action bar.
 */
public class TCActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra(Navigator.EXTRA_TITLE) && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(intent.getStringExtra(Navigator.EXTRA_TITLE));
        }
        // On re-creation the fragment manager restores the existing fragment, so creating one here
        // would add a duplicate on top of it.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = createFragment(intent.getStringExtra(Navigator.EXTRA_SCREEN));
        // An unknown class name, a class that is not a Fragment, or one that cannot be created
        // closes the activity instead of leaving it empty.
        if (fragment == null) {
            finish();
            return;
        }
        fragment.setArguments(intent.getExtras() != null ? intent.getExtras() : new Bundle());
        // commitNow makes the fragment visible to getFragment as soon as onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }

    private static Fragment createFragment(String className) {
        try {
            Class<?> type = Class.forName(className);
            // newInstance needs a public no-argument constructor. A missing screen name makes
            // Class.forName throw, and the catch turns that into null.
            return Fragment.class.isAssignableFrom(type) ? (Fragment) type.newInstance() : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    public Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragment();
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hands the answer to a permission request the screen made through this activity to the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
