/*
 * Gives every screen shared plumbing: a loading dialog, a switch between the loading and data
 * views, result delivery to a target fragment, and a title read from the arguments. It also holds
 * the back hook that TCActivity calls first. Screens waiting on a permission keep
 * PendingPermission entries until TCActivity forwards the answer.
 */
package com.melvovio.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.Navigator;

import java.util.ArrayList;
import java.util.List;

import localization.LocalizedStrings;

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
        // Returning false lets TCActivity fall through to the default back behaviour; a screen
        // overrides this to consume the press.
        return false;
    }

    /**
     * Hands the result to the fragment that opened this one for a result, if any.
     */
    public void setFragmentResult(int resultCode, Intent data) {
        // The target's onActivityResult is called directly with the request code set along with
        // the target, with no trip through the activity; without a target the result is dropped.
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }

    /**
     * The screen's title: the title its intent carries (Navigator.EXTRA_TITLE), or "".
     */
    public String getTitle() {
        // With no arguments, or no title under the key, the empty string comes back rather than
        // null.
        return getArguments() != null ? getArguments().getString(com.melvovio.app.utils.Navigator.EXTRA_TITLE, "") : "";
    }

    /**
     * A permission request whose action waits for the grant: the request code and what the action
     * needs (e.g. the document to open).
     */
    public static class PendingPermission {
        public final int requestCode;
        public final String payload;

        public PendingPermission(int requestCode, String payload) {
            this.requestCode = requestCode;
            this.payload = payload;
        }
    }

    protected ProgressDialog progressDialog;
    protected final List<PendingPermission> pendingPermissions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog only exists once onCreate has run, and it cannot be dismissed by the user;
        // the field is null before that.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(LocalizedStrings.getString("general_alert_message_loading"));
        progressDialog.setCancelable(false);
    }

    /**
     * Asks the user to sign in: opens the login screen of the full app.
     */
    public void showLoginPrompt() {
        Navigator.open(getActivity(), new Intent(), Navigator.LOGIN, LocalizedStrings.getString("login_title"));
    }

    /**
     * Set by a screen that keeps its inflated view across re-creation, when it hands it out again.
     */
    protected boolean viewReused;

    /**
     * Shows the screen's loading view (R.id.pb_loading) in place of its data (R.id.view_data), or
     * the other way round.
     */
    public void showProgress(boolean show) {
        android.view.View root = getView();
        // Before the view is created or after it is destroyed, getView is null and the call does
        // nothing.
        if (root == null) {
            return;
        }
        // Both ids must be in the screen's layout; otherwise findViewById gives null and
        // setVisibility throws.
        root.findViewById(com.melvovio.app79247924.R.id.pb_loading).setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
        root.findViewById(com.melvovio.app79247924.R.id.view_data).setVisibility(show ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    /**
     * Tells the user that this needs a connection and a logged-in user.
     */
    public void showNoNetworkMessage() {
        android.widget.Toast.makeText(getContext(), LocalizedStrings.getString("general_alert_message_no_network"), android.widget.Toast.LENGTH_LONG).show();
    }
}
