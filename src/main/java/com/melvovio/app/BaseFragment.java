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
     * Shows the screen's loading view (R.id.pb_loading) in place of its data (R.id.view_data), or
     * the other way round.
     */
    public void showProgress(boolean show) {
        android.view.View root = getView();
        if (root == null) {
            return;
        }
        root.findViewById(com.melvovio.app79247924.R.id.pb_loading).setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
        root.findViewById(com.melvovio.app79247924.R.id.view_data).setVisibility(show ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    /**
     * Tells the user that this needs a connection and a logged-in user.
     */
    public void showNoNetworkMessage() {
        android.widget.Toast.makeText(getContext(), localization.LocalizedStrings.getString("general_alert_message_no_network"), android.widget.Toast.LENGTH_LONG).show();
    }
}
