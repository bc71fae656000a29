package app.agenda;

import account.Session;
import adapter.AdapterListener;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogUtils;
import com.melvovio.app.views.SessionDialog;
import com.melvovio.app79247924.R;
import database.Database;
import java.util.ArrayList;
import java.util.List;
import localization.LocalizedStrings;
import rating.RatingDialog;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AdapterListener {
    //<editor-fold desc="// views">
    View rootView;
    private ProgressBar progressBar;
    private ImageView agendaStar;
    private TextView titleView;
    private TextView subtitleView;
    private LinearLayout tagContainer;
    private Cell actionCell;
    //</editor-fold>

    DataRow session;
    private boolean agendaChanged = false;
    private boolean agendaView;
    private boolean isInAgenda;
    private int queryIndex;
    private DataRow chatSession;
    private String chatConversationId;
    private String pubnubChannelId;
    private boolean hasDetails;
    private String eventId;
    private volatile String sessionId;
    private SessionLoadTask loadTask;
    private boolean isLoading;

    //<editor-fold desc="// private methods">

    /**
     * Lists the attendees of a meeting session, each with an icon for its meeting status.
     */
    private void showAttendees() {

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final List<DataRow> attendees = queryAttendees(sessionId);

        // The list is built only for meeting sessions with at least one attendee; otherwise
        // nothing is drawn and any existing action cell is left as it is.
        if (session.getString("meeting", "0").equals("1") && attendees.size() > 0) {
            Drawable green = getContext().getResources().getDrawable(
                    R.drawable.meeting_accepted);
            // ImageSpan draws the drawable at its bounds, so each status icon is given a fixed
            // 48x48 box before it is used.
            green.setBounds(0, 0, 48, 48);
            Drawable red = getContext().getResources().getDrawable(
                    R.drawable.meeting_declined);
            red.setBounds(0, 0, 48, 48);
            Drawable orange = getContext().getResources().getDrawable(
                    R.drawable.meeting_pending);
            orange.setBounds(0, 0, 48, 48);

            int attendeeCount = attendees.size();
            CharSequence labelText = "";

            for (int i = 0; i < attendeeCount; i++) {

                DataRow item = attendees.get(i);
                String label = StringUtils.joinNames(item.getString("firstname"), item.getString("name"));
                // Two leading spaces: the span below replaces only the first character with the
                // icon, and the second stays as a gap, e.g. "  Ann Lee" shows as icon, space, "Ann
                // Lee".
                SpannableString ss = new SpannableString("  " + label);
                // "confirmed" maps to the accepted icon and "declined" to the declined icon; any
                // other status, including a missing one, gets the pending icon.
                ImageSpan image = item.getString("meetingstatus", "").equals("confirmed") ?
                        new ImageSpan(green, ImageSpan.ALIGN_BOTTOM) :
                        item.getString("meetingstatus", "").equals("declined") ?
                                new ImageSpan(red, ImageSpan.ALIGN_BOTTOM) :
                                new ImageSpan(orange, ImageSpan.ALIGN_BOTTOM);
                ss.setSpan(image, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // The first attendee replaces the empty start so the text does not begin with a
                // newline; later ones are appended one per line.
                if (labelText.equals("")) {
                    labelText = ss;
                } else {
                    // TextUtils.concat keeps the spans of its parts, so each line keeps its icon.
                    labelText = TextUtils.concat(labelText, "\n", ss);
                }

            }

            // Clears the previous cell's children before a new cell is created, so repeated calls
            // do not leave stale attendee rows on screen.
            if (actionCell != null)
                actionCell.removeAllViews();

            actionCell = ViewUtils.createCell(rootView, new SpannableString(labelText), new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    final Intent intent = new Intent();

                    // One attendee opens that attendee's detail directly; two or more open the
                    // list filtered by this session and its event.
                    if (attendees.size() == 1) {
                        intent.putExtra("id", attendees.get(0).getString("id"));
                        Navigator.startForResult(getHostActivity(), intent, Navigator.ATTENDEE_REQUEST, LocalizedStrings.getString("attendee_title_detail"));
                    } else {
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.getString("eventid"));
                        Navigator.startForResult(getHostActivity(), intent, Navigator.ATTENDEE_LIST_REQUEST, LocalizedStrings.getString("attendee_title_detail"));
                    }

                }

            }, 0, ViewUtils.tintDrawable(getHostActivity(), R.drawable.icon_contact, LocalizedStrings.getColor("actionImageOverlayColor")));

            actionCell.setBackgroundDrawable(ViewUtils.getCellBackground());
            actionCell.setLayoutParams(layoutParams);
        }
    }

    /**
     * Falls back to the host intent's "id" extra when no conversation id is set, and always
     * re-queries, replacing the cached chatSession.
     */
    private DataRow getConversation() {
        if (chatConversationId == null) {
            chatConversationId = getHostActivity().getIntent().getStringExtra("id");
        }
        chatSession = Database.queryRow("conversation", "id", chatConversationId);
        return chatSession;
    }

    private List<DataRow> queryAttendees(String s) {
        // single quotes are doubled so the id stays inside its SQL string literal
        String qry = String.format("SELECT attendees.*, persprog.meetingstatus FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid WHERE persprog.sessionid == '%1$s' ORDER BY firstname, name", String.valueOf(s).replace("'", "''"));
        return Database.queryRows(qry);
    }

    private DataRow getOrCreateConversation() {
        // this method will create the conversation from the session data if necessary
        // prevent double querying database if we have already tried to fetch or create convo
        if (chatSession == null) {
            if (chatConversationId == null) {
                chatConversationId = getHostActivity().getIntent().getStringExtra("id");
            }

            // if chatSession is not found by id, create it from the session
            chatSession = Database.queryRow("conversation", "id", chatConversationId);
            // A row without "id" means no conversation was found, so one is inserted from the
            // session's event id and name and the current channel id, then read back.
            if (!chatSession.hasKey("id")) {
                // create new conversation because we could not fetch one
                ContentValues values = new ContentValues();
                values.put("id", chatConversationId);
                values.put("pubnubchannelid", pubnubChannelId);
                values.put("eventid", session.getString("eventid"));
                values.put("name", session.getString("name"));
                values.put("is_session_conversation", true);

                Database.insert("conversation", values);
                chatSession = Database.queryRow("conversation", "id", chatConversationId);
            }
        }

        return chatSession;
    }

    private String loadExportedCalendarId() {
        String id = "";
        // Also refreshes the session field from the database; returns "" when the column is
        // missing or reading fails.
        DataRow loaded = session = Database.queryRow("sessions", "id", sessionId);
        try {
            id = loaded.getString("exported_calendar_id", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    private List<PollObject> loadPolls() {
        List<PollObject> polls;
        // Bound parameters keep the ids out of the SQL text; only visible polls of this session in
        // the current event are returned.
        Cursor c = Database.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE sessionid = ? AND votingpolls.visible = 1 AND votingpolls.eventid == ?",
                new String[]{String.valueOf(sessionId), String.valueOf(EventState.getInstance().getEventId())});
        polls = new ArrayList<>();
        polls = new PollObject().fromCursor(c);
        // The cursor is closed once fromCursor has read it, so the returned list is the only thing
        // still holding the results.
        c.close();
        return polls;
    }

    private void startLoadTask(String orderBy, String qry) {

        // Only one load task is kept; the running one is cancelled first so an older query cannot
        // deliver its result after a newer one.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new SessionLoadTask(this, orderBy);
        loadTask.execute(qry);
    }

    /**
     * Re-enables touch on the host window; every path that ends a loading state without opening a
     * dialog must call this, or the screen stays untouchable.
     */
    private void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Adds the session to the agenda, or asks to remove it, either locally or through the server.
     */
    private void toggleAgenda() {
        // Re-reads the session so the date, times and full flag checked below are current.
        session = Database.queryRow("sessions", "id", sessionId);
        showLoadingState();
        final String date = session.getString("date");
        final String startTime = session.getString("starttime");
        final String endTime = session.getString("endtime");
        final List<DataRow> conflictingSessions;
        final boolean isFull = session.getString("isfull").equalsIgnoreCase(
                "1");

        // An enabled agenda manager keeps the agenda on the device; otherwise changes need a
        // connection and a signed-in user.
        if (AgendaManager.getInstance().isEnabled()) {
            if (AgendaManager.getInstance().isRestricted()) {
                hideProgress();
                Toast.makeText(getHostActivity(), LocalizedStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
            } else {
                // A session already in the agenda is never removed directly; the user must confirm
                // first.
                if (!isInAgenda) {
                    // Conflicts are checked only when overriding is not allowed; the dialog offers
                    // to remove the conflicting sessions, and returning here leaves the result
                    // unset until the dialog acts.
                    if (!AgendaManager.getInstance().isOverrideAllowed() && AgendaManager.getInstance().hasConflict(date, startTime, endTime)) {
                        conflictingSessions = AgendaManager.getInstance().getConflictingSessions(date, startTime, endTime);
                        showRemoveAgendaDialog(conflictingSessions, true, LocalizedStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                        return;
                    }

                    // A full session cannot be added to the local agenda.
                    if (isFull) {
                        Toast.makeText(getHostActivity(), LocalizedStrings.getString("session_label_full"), Toast.LENGTH_LONG).show();
                        hideProgress();
                        return;
                    }

                    AgendaManager.getInstance().hasConflict(date, startTime, endTime);
                    addToAgendaLocally(session, false);
                } else {
                    List<DataRow> sessions = new ArrayList<>();
                    sessions.add(session);
                    showConfirmDialog(sessions, true, LocalizedStrings.getString("agenda_remove_alert_message"), false, null);
                }
            }

        } else if (NetworkUtils.isOnline(getHostActivity())) {

            if (AgendaManager.getInstance().isRestricted()) {
                hideProgress();
                Toast.makeText(getHostActivity(), LocalizedStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();

            } else if (Session.getCurrent(getHostActivity()) == null || Session.getCurrent(getHostActivity()).get("id") == null) {
                showSignInPrompt();
                hideProgress();
            } else {

                if (!isInAgenda) {
                    if (!AgendaManager.getInstance().isOverrideAllowed() && AgendaManager.getInstance().hasConflict(date, startTime, endTime)) {
                        conflictingSessions = AgendaManager.getInstance().getConflictingSessions(date, startTime, endTime);
                        showRemoveAgendaDialog(conflictingSessions, false, LocalizedStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                        return;
                    }

                    if (isFull) {
                        Toast.makeText(getHostActivity(), LocalizedStrings.getString("session_label_full"), Toast.LENGTH_LONG).show();
                        hideProgress();
                    }

                    AgendaManager.getInstance().hasConflict(date, startTime, endTime);
                    removeFromAgenda(session);
                } else {
                    List<DataRow> sessions = new ArrayList<>();
                    sessions.add(session);
                    showConfirmDialog(sessions, false, LocalizedStrings.getString("agenda_remove_alert_message"), false, null);
                }

            }
        } else {
            hideProgress();
            Toast.makeText(getHostActivity(), LocalizedStrings.getString(Constants.NO_CONNECTION_MSG), Toast.LENGTH_LONG).show();
        }
        // Every path that did not return early marks the agenda as changed and finishes with a
        // result.
        agendaChanged = true;
        finishWithResult(true);
    }

    /**
     * Settings flags count as on only when they are exactly "1"; a missing value defaults to "0".
     */
    private void showRatingDialog(DataRow deviceRating) {
        Analytics.instance.trackEvent("sessionrating", "session", session.getString("id"));
        DataRow featureResult = Database.queryRow("ratingsnreviewssettings", "eventid", EventState.getInstance().getEventId());
        String showRatings = featureResult.getString("showratings", "0");
        String allowSessionRatings = featureResult.getString("allowsessionratings", "0");
        String allowSessionReview = featureResult.getString("allowsessionreviews", "0");
        String showReviews = featureResult.getString("showreviews", "0");
        String anonReviews = featureResult.getString("anonymous", "0");
        String enModerationPin = featureResult.getString("sessionmoderation", "0");
        String enSWOT = FeatureFlags.getValue("106", EventState.getInstance().getEventId());

        boolean allowRating = session.getString("allowSessionRating", "0").equals("1");
        boolean allowReview = session.getString("allowsessionreview", "0").equals("1");
        // Results are shown when either ratings or reviews are visible.
        boolean showResult = showRatings.equals("1") || showReviews.equals("1");

        // For eventId "1" the rating dialog opens only when this device has no id, no status and
        // no real rating yet.
        if ("1".equals(eventId)) {
            String deviceId = deviceRating == null ? "" : deviceRating.getString("deviceid", "");
            String ownRating = deviceRating == null ? "" : deviceRating.getString("ownrating", "");
            String ratingStatus = deviceRating == null ? "" : deviceRating.getString("ratingstatus", "");

            // An own rating of "0" or "0.0" counts as not rated.
            if (StringUtils.isEmpty(deviceId) && StringUtils.isEmpty(ratingStatus)
                    && (StringUtils.isEmpty(ownRating) || "0.0".equals(ownRating) || "0".equals(ownRating))) {
                new RatingDialog().showRating(getHostActivity(),
                        enSWOT,
                        "2",
                        sessionId,
                        "",
                        session.getString("name"),
                        "",
                        "",
                        allowRating && allowSessionRatings.equals("1"),
                        allowReview && allowSessionReview.equals("1"),
                        allowSessionReview.equals("1") && allowReview && anonReviews.equals("1"),
                        enModerationPin.equals("1"),
                        showResult,
                        showReviews.equals("1"),
                        showRatings.equals("1"));
                return;
            }

        } else if ("2".equals(eventId) && (deviceRating == null || !deviceRating.hasKey("reviewid"))) {
            new RatingDialog().showRating(getHostActivity(),
                    enSWOT,
                    "2",
                    sessionId,
                    "",
                    session.getString("name"),
                    "",
                    "",
                    allowRating && allowSessionRatings.equals("1"),
                    allowReview && allowSessionReview.equals("1"),
                    allowSessionReview.equals("1") && allowReview && anonReviews.equals("1"),
                    enModerationPin.equals("1"),
                    showResult,
                    showReviews.equals("1"),
                    showRatings.equals("1"));
            return;
        }

        if (showResult) {
            new RatingDialog().showReviewRating(
                    getHostActivity(),
                    "2",
                    sessionId,
                    session.getString("name"),
                    showRatings.equals("1"),
                    showReviews.equals("1"),
                    "",
                    "",
                    "",
                    allowRating && allowSessionRatings.equals("1"),
                    allowReview && allowSessionReview.equals("1")
            );
        } else {
            Toast.makeText(getHostActivity(), LocalizedStrings.getString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * On yes, each session is updated either locally or through the server; agendaRemoved decides
     * whether the star is reset here or each row is rebound through the callback.
     */
    private void showConfirmDialog(final List<DataRow> sessions, final boolean useLocalAgenda, String message, final boolean agendaRemoved, ActionCallback actionCallback) {
        final ActionCallback callback = actionCallback;
        final boolean removing = agendaRemoved;
        SessionDialog.OnActionListener onYesListener = new SessionDialog.OnActionListener() {
            @Override
            public void onAction(View view, SessionDialog dialog) {
                if (agendaView && hasDetails && !removing) {
                    showFullStateBridge(SessionDetailFragment.this, titleView, subtitleView, tagContainer);
                }

                if (!removing) {
                    // The star is reset to the empty grey icon only when not removing.
                    agendaStar.setImageDrawable(ViewUtils.tintDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                }
                agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));

                for (DataRow session : sessions) {
                    if (useLocalAgenda) {
                        onAgendaUpdated(session, null);
                    } else {
                        requestAgendaUpdate(session, null);
                    }
                    if (removing) {
                        // Updates the in-memory row so the rebound view shows the session as no
                        // longer in the agenda.
                        session.values.put("ismyagenda", "0");
                        bindSessionViewBridge(SessionDetailFragment.this, callback, session);
                    }
                }

                dialog.dismiss();
            }
        };
        SessionDialog.OnNegativeListener onNoListener = new SessionDialog.OnNegativeListener() {
            @Override
            public void onNegative(View view, SessionDialog dialog) {
                // Dismissing and hiding the loading state happen only when a dialog is passed in.
                if (dialog != null) {
                    dialog.dismiss();
                    hideLoadingBridge(SessionDetailFragment.this);
                }
            }
        };

        DialogUtils.showConfirm(getHostActivity(), false, message, "", LocalizedStrings.getString("general_alert_button_yes"), LocalizedStrings.getString("general_alert_button_no"), onYesListener, onNoListener);
    }

    //</editor-fold>

}
