package app.agenda;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaModule;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ConfbagButton;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.SocialShare;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewLocalizer;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.StatusLabelView;
import com.melvovio.app79247924.R;
import database.Database;
import java.util.ArrayList;
import java.util.List;
import localization.LocalizedStrings;
import refresh.AdapterListener;
import refresh.ListRefresher;
import user.UserSession;
import viewmodel.ViewHolder;

// This file shows one part of the SessionDetailFragment class. The part sets up the session
// screen, handles agenda updates, sharing and the loader results. Members it uses that
// are declared elsewhere in the class:
//   private void submitRsvp(int id)
//   private void showAttendees()
//   private void hideProgress()
//   private void toggleAgenda()
//   private void showRatingDialog(DataRow row)
//   private void finishWithResult(boolean ok)
//   private void bindSession(SessionViewHolder holder, DataRow row)
//   private void showRegistrationRequiredState(TextView title, TextView subtitle, LinearLayout tags)
//   private void showRegisteredState(TextView title, TextView subtitle, LinearLayout tags, boolean flag)
//   private void bindSessionDetails(List<String> items)
//   public void addToAgendaLocally(Object item, boolean flag)
//   public View createSessionView(DataRow row)
//   public void loadMyAgenda()
//   public void removeFromAgenda(Object item)
//   class SessionViewHolder
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AdapterListener {

    private volatile String sessionId;
    private volatile String eventUrl;
    private boolean agendaView;
    LinearLayout contentLayout;
    private DataRow chatSession;
    View rootView;
    private ConfbagButton adapter;
    private String agendaQuery;
    private ProgressBar loadingSpinner;
    private boolean hasAttendeeInfo;
    private TextView attendeeName;
    private TextView attendeeRole;
    private boolean displayFlag;
    ViewHolder viewModel;

    DataRow session;
    private LinearLayout metaLayout;
    /**
     * The same red is used for both colors of the full label.
     */
    private int warning = Color.rgb(231, 76, 60);
    private boolean isLoading;
    private boolean curAgenda = false;
    private ImageView iv_agenda;
    private boolean agendaChanged = false;

    @Override
    public void onResume() {
        super.onResume();
        showAttendees();

        DataRow meetingConfirmation = Database.querySingle("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid", UserSession.forActivity(getActivity()));
        if (meetingConfirmation.has("sessionid")) {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
            TextView accept = rootView.findViewById(R.id.accept);
            ViewLocalizer.setLocalizedText(accept, "inbox_action_accept");
            accept.setOnClickListener(this);
            TextView decline = rootView.findViewById(R.id.decline);
            ViewLocalizer.setLocalizedText(decline, "inbox_action_decline");
            decline.setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
        }
        List<DataRow> elements = new ArrayList<>();
        String query = AgendaModule.sessionsQuery() + "  ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
        String modifiedQuery = query;
        // The replace only happens when sessionsQuery() contains this exact text, spacing
        // included. It swaps the top-level filter for a filter on this session's id, so the list
        // shows this session's child sessions. If the text does not match, the query runs as
        // built.
        if(modifiedQuery.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")){
            modifiedQuery = modifiedQuery.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", " sessions.parentid="+sqlLiteral(sessionId));
        }
        if (agendaView) {
            elements = Database.queryList(modifiedQuery);
        } else {
            elements = Database.queryList("Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'  where meeting == '0'  AND sessions.parentid="+sqlLiteral(sessionId)+" ORDER BY  starttime, name COLLATE NOCASE");
        }

        // The layout is emptied first because onResume runs on every return to the screen. Without
        // this, rows would be added again each time.
        if (null != contentLayout) {
            contentLayout.removeAllViews();
            for (final DataRow session : elements) {
                // Outside agenda view each child session gets the plain session view and skips the
                // recycle-row binding.
                if (!agendaView) {
                    contentLayout.addView(createSessionView(session));
                    continue;
                }
                // The row is inflated without a parent, so it gets no layout params from the
                // container. They are set explicitly before adding it.
                View rowView = getLayoutInflater().inflate(R.layout.agenda_recycle_view, null);
                rowView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                rowView.findViewById(R.id.side_line).setVisibility(View.GONE);
                contentLayout.addView(rowView);

                SessionViewHolder holder = new SessionViewHolder(rowView);

                bindSession(holder, session);
            }
        }
        if (null != adapter)
            adapter.reload();
        // A network refresh is started only while isLoading is set and the device is online.
        // Otherwise the screen shows only local data.
        if (isLoading && NetworkUtils.isOnline(getActivity())) {
            ListRefresher listRefresher = new ListRefresher(this);
            listRefresher.refresh();
        }
    }

    public void bindUnreadBadge(final Cell cell) {
        // The observer is bound to the view lifecycle, so it stops when the view is destroyed and
        // is not kept by the fragment instance.
        viewModel.getSelectedIndex().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer selectedIndex) {
                if (chatSession != null) {
                    // Counts 1 to 9 show as digits, 10 or more as "9+", and 0 or less hides the
                    // badge. Nothing changes while chatSession is null.
                    if (selectedIndex > 0) {
                        cell.badge.setVisibility(View.VISIBLE);
                        if (selectedIndex <= 9) {
                            cell.badge.setText(selectedIndex.toString());
                        } else {
                            cell.badge.setText("9+");
                        }
                    } else {
                        cell.badge.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is saved under "id" so the same session can be reopened after the fragment is
        // recreated.
        outState.putString("id", sessionId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A session row without an id cannot be shown, so the screen navigates back at once.
        if (!session.has("id")) {
            Navigator.goBack(this);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.decline:
                Intent i = new Intent();
                i.putExtra("id", session.get("id"));
                Navigator.startForResult(getActivity(), i, Navigator.REQUEST_DECLINE, session.get("name"));
                break;
            case R.id.accept:
                submitRsvp(v.getId());
                break;
            case R.id.iv_agenda:
                toggleAgenda();
                break;
            case R.id.view_rating:
            case R.id.view_review:
            case R.id.view_review_agenda:
        	showRatingDialog((DataRow) v.getTag());
        	break;
            default:
                break;
        }

    }

    @Override
    public boolean onBackPressed() {
        if (!agendaChanged) {
            finishWithResult(false);
        }
        return super.onBackPressed();
    }

    public void shareSession() {
        String data = session.get("name");
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, EventState.getInstance().getShareSubject(getActivity()));
        i.putExtra(android.content.Intent.EXTRA_TEXT, data);
        SocialShare.shareText(getActivity(), data, null, LocalizedStrings.get("session_action_share"));
        Analytics.instance.track("share", "session", session.getOrDefault("id", ""));

    }

    public void onAgendaUpdated(Object object, Object response) {
        DataRow dataRow = (DataRow) object;
        DataRow deleteItem = (DataRow) response;

        String entryId = dataRow.get("id");

        ContentValues values = new ContentValues();
        values.put("sessionid", dataRow.get("id"));
        values.put("eventid", EventState.getInstance().getEventId());

        try {
            // A failed delete is only logged. The UI below still switches to the not-in-agenda
            // state.
            Database.delete("myagenda", "sessionid", entryId);
        } catch (Exception e) {
            Logger.instance.error("REMOVE AGENDA LOCALLY", "Error while updating db " + "MY AGENDA REMOVE LOCALLY " + e.getMessage());
        }

        // The star and attendee state change only when the removed entry is the session this
        // screen shows. Removing other sessions only touches the table.
        if (agendaView && entryId.equalsIgnoreCase(sessionId)) {
            if (hasAttendeeInfo) {
                showRegistrationRequiredState(attendeeName, attendeeRole, metaLayout);
            } else {
                iv_agenda.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                iv_agenda.setContentDescription(LocalizedStrings.get("general_label_add_agenda"));
            }
            curAgenda = false;
        }
        // A non-null response is a session to add after the removal. It is flagged ismyagenda "1"
        // before being stored locally.
        if (deleteItem != null) {
            // Add operation
            deleteItem.values.put("ismyagenda", "1");
            addToAgendaLocally(deleteItem, true);
        }
        hideProgress();

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        switch (loader.getId()) {
            // Both loader ids share this handling. Only 100021 goes on to remove sessionIdToAdd
            // from the agenda.
            case 100020:
            case 100021:
                DataRow json = (DataRow) result;

                // "message" has precedence over "errormessage"
                hideProgress();

                if (json.get("message") != null && json.get("errormessage") != null) {
                    // The server message is matched as text. On a match the session is marked full
                    // in the local table and re-read into session, so later isfull checks see the
                    // change.
                    if (json.get("message").contains("maximum capacity")) {
                        ContentValues values = new ContentValues();
                        values.put("isfull", "1");
                        Database.update("sessions", values, "id = " + sqlLiteral(sessionId) + " AND eventid = '" + EventState.getInstance().getEventId() + "'");
                        session = Database.querySingle("sessions", "id", sessionId);
                        metaLayout.removeAllViews();
                        metaLayout.addView(new StatusLabelView(getActivity(), LocalizedStrings.get("session_label_full"), warning, warning, true));
                        attendeeName.setVisibility(View.GONE);
                        attendeeRole.setVisibility(View.GONE);
                    }
                    Toast.makeText(getActivity(), json.get("message"), Toast.LENGTH_SHORT).show();
                } else if (json.get("id") != null) {
                    String isAdded = json.get("ismyagenda");
                    // Only "1" and "0" change the star and state, compared case-insensitively. Any
                    // other value leaves them as they are, but loadMyAgenda() still runs.
                    if (isAdded.equalsIgnoreCase("1")) {
                        if (agendaView && hasAttendeeInfo && json.get("id").equalsIgnoreCase(sessionId)) {
                            showRegisteredState(attendeeName, attendeeRole, metaLayout, false);
                        }
                        if (json.get("id").equalsIgnoreCase(sessionId)) {
                            iv_agenda.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                            curAgenda = true;
                            iv_agenda.setContentDescription(LocalizedStrings.get("general_label_remove_agenda"));
                        }
                    } else if (isAdded.equalsIgnoreCase("0")) {
                        if (agendaView && hasAttendeeInfo && json.get("id").equalsIgnoreCase(sessionId)) {
                            showRegistrationRequiredState(attendeeName, attendeeRole, metaLayout);
                            // Registration was removed, so the local full flag is cleared and the
                            // row re-read. This keeps the 100032 branch from treating the session
                            // as full.
                            if (session.get("isfull").equalsIgnoreCase("1")) {
                                ContentValues values = new ContentValues();
                                values.put("isfull", "0");
                                Database.update("sessions", values, "id = " + sqlLiteral(sessionId) + " AND eventid = '" + EventState.getInstance().getEventId() + "'");
                                session = Database.querySingle("sessions", "id", sessionId);
                            }
                        }
                        if (json.get("id").equalsIgnoreCase(sessionId)) {
                            iv_agenda.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                            curAgenda = false;
                            iv_agenda.setContentDescription(LocalizedStrings.get("general_label_add_agenda"));
                        }
                        // A replacement session is removed from the agenda only for loader 100021,
                        // and only when the response names one.
                        if (json.get("sessionIdToAdd") != null && loader.getId() == 100021) {
                            DataRow deleteItem = new DataRow();
                            deleteItem.values.put("id", json.get("sessionIdToAdd"));
                            removeFromAgenda(deleteItem);
                        }
                    }
                    loadMyAgenda();

                } else {
                    hideProgress();
                    if (json.has("errormessage")) {
                        Snackbar.make(rootView, json.get("errormessage"), Snackbar.LENGTH_LONG).show();
                    }
                }

                break;

            case 100034:
                if (null != loadingSpinner)
                    hideProgress();
                List<DataRow> rows = new ArrayList<>();
                // With no agendaQuery, or no rows, session and curAgenda keep their earlier
                // values, and the star below is drawn from those.
                if (!StringUtils.isEmpty(agendaQuery)) {
                    rows = Database.queryList(agendaQuery);
                    if (rows.size() > 0) {
                        session = rows.get(0);
                        if (null != session.get("ismyagenda")) {

                            // An ismyagenda value other than "0" or "1" leaves curAgenda
                            // unchanged.
                            if (session.get("ismyagenda").equalsIgnoreCase("0"))
                                curAgenda = false;

                            else if (session.get("ismyagenda").equalsIgnoreCase("1"))
                                curAgenda = true;
                        }
                    }
                }
                if (agendaView) {
                    eventUrl = FeatureFlags.buildUrl("107", EventState.getInstance().getEventId());
                    if (curAgenda) {
                        iv_agenda.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                        iv_agenda.setContentDescription(LocalizedStrings.get("general_label_remove_agenda"));
                    } else {
                        iv_agenda.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                        iv_agenda.setContentDescription(LocalizedStrings.get("general_label_add_agenda"));
                    }
                }
                bindSessionDetails(new ArrayList<>());
                break;

            case 100032:
                session = Database.querySingle("sessions", "id", sessionId);
                // The registered state is redrawn only if the session is full and the first label
                // still reads as registered. The cast expects the first child of metaLayout to be
                // a TextView. getChildAt returns null when the layout is empty, hence the null
                // check.
                if (session.get("isfull").equalsIgnoreCase("1")) {
                    TextView registered = (TextView) metaLayout.getChildAt(0);
                    if (registered != null && registered.getText() != null) {
                        if (registered.getText().toString().equalsIgnoreCase(LocalizedStrings.get("session_label_registered"))) {
                            showRegisteredState(attendeeName, attendeeRole, metaLayout, true);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Every sessionId spliced into SQL goes through here. sqlEscapeString wraps the text in single
     * quotes and doubles any quote inside it, so 12'3 becomes '12''3'. String.valueOf turns a null
     * into the four letters null, which are then quoted like any other text.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public void setSelectedIndex(Integer index) {
        // Null and negative indexes are ignored. 0 and higher are passed to the view model.
        if (index != null) {
            if (index > -1)
                viewModel.getSelectedIndex().uropiwpdzxcmvxn(index);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }
}
