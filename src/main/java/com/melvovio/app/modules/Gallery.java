package com.melvovio.app.modules;

import android.app.Activity;

/**
 * The full app's image gallery; outside this program.
 */
public class Gallery extends Activity {
}
