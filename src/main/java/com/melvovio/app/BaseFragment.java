package com.melvovio.app;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens, hosted by TCActivity.
 */
public abstract class BaseFragment extends Fragment {

    protected android.view.View rootView;

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /**
     * Back is offered to the screen first; true means the screen handled it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Hands the result to the fragment that opened this one for a result, if any.
     */
    public void setFragmentResult(int resultCode, Intent data) {
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }

    /**
     * Set by a screen that keeps its inflated view across re-creation, when it hands it out again.
     */
    protected boolean viewReused;

    /**
     * The screen's title as it was opened, or "" without one.
     */
    public String getScreenName() {
        return getArguments() == null ? "" : getArguments().getString(com.melvovio.app.utils.Navigator.EXTRA_TITLE, "");
    }
}
