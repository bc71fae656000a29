/*
 * Shows poll questions in a RecyclerView as plain TextView cards and opens the voting screen for
 * the poll on a tap. The constructor registers a broadcast receiver that calls the listener's
 * updatePolls. The owner calls stopListening to unregister it and release to drop the activity and
 * empty the list. setPolls swaps in a new list and redraws every item. The scroll analytics event
 * is sent once per adapter.
 */
package listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.ReceiverUtils;
import com.melvovio.app.utils.ViewUtils;

import java.util.List;

import localization.LocalizedStrings;

/**
 * The polls of a screen, one card each; a tap opens the poll. While listening, the app's
 * polls-update broadcast makes the screen reload them.
 */
public class PollsAdapter extends RecyclerView.Adapter<PollsAdapter.PollHolder> {

    static class PollHolder extends RecyclerView.ViewHolder {
        final TextView question;

        PollHolder(TextView view) {
            super(view);
            question = view;
        }
    }

    /**
     * Kept as passed in, not copied; release empties this same list, after which getItemCount
     * returns 0.
     */
    private List<PollObject> polls;
    private final String module;
    private final boolean fromSession;
    private FragmentActivity activity;
    /**
     * Set after the first scroll is tracked and never reset, so one adapter sends the event at
     * most once.
     */
    private boolean scrolled;
    private final BroadcastReceiver updates;

    public PollsAdapter(List<PollObject> polls, final AdapterListener listener, FragmentActivity activity, String module, boolean fromSession) {
        this.polls = polls;
        this.activity = activity;
        this.module = module;
        this.fromSession = fromSession;
        updates = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.updatePolls();
            }
        };
        // The action is the package name with the suffix appended directly, without a separator,
        // so a broadcaster must build exactly the same string.
        LauncherUtils.registerActionReceiver(activity, activity.getPackageName() + "ACTION_UPDATE_POLLS", updates);
    }

    public void setPolls(List<PollObject> polls) {
        this.polls = polls;
        notifyDataSetChanged();
    }

    /** Records, once a list, that the user browsed the polls. */
    public void onListScrolled() {
        if (!scrolled) {
            scrolled = true;
            Analytics.instance.trackEvent("polls", "scrolled", module);
        }
    }

    public void stopListening() {
        // Needs the activity, so it must be called before release sets the activity to null.
        ReceiverUtils.unregisterReceiver(activity, updates);
    }

    public void release() {
        activity = null;
        // Clears the list object that was given to the constructor or setPolls, so a caller still
        // holding it sees it empty.
        polls.clear();
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    @NonNull
    @Override
    public PollHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView card = new TextView(parent.getContext());
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewUtils.dpToPx(240), ViewGroup.LayoutParams.WRAP_CONTENT));
        card.setPadding(ViewUtils.dpToPx(12), ViewUtils.dpToPx(12), ViewUtils.dpToPx(12), ViewUtils.dpToPx(12));
        card.setTextColor(LocalizedStrings.getColor("textcolor"));
        card.setBackground(ViewUtils.cellBackground());
        return new PollHolder(card);
    }

    @Override
    public void onBindViewHolder(@NonNull PollHolder holder, int position) {
        final PollObject poll = polls.get(position);
        holder.question.setText(poll.question);
        // The listener captures the poll bound at this position, so a recycled holder gets a new
        // listener with the new poll.
        holder.question.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("id", poll.id);
            intent.putExtra("moduleid", module);
            // The poll's session id is passed only when the list belongs to a session; otherwise
            // the extra is null.
            intent.putExtra("sessionid", fromSession ? poll.sessionId : null);
            Navigator.open(view.getContext(), intent, Navigator.VOTING, poll.question);
        });
    }
}
