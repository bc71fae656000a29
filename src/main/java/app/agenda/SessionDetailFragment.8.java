package app.agenda;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaRequestHandler;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.CalendarUtils;
import com.melvovio.app.utils.ConfbagButton;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.ReceiverUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeZoneFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.StatusLabelView;
import com.melvovio.app79247924.R;
import config.LocalizedStrings;
import db.Database;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import listeners.AdapterListener;
import listeners.AgendaListener;
import loaders.AgendaRequestLoader;
import user.UserSession;

// This file is part of the SessionDetailFragment class. It covers adding a session to the local
// agenda, building a session cell, handling calendar entries, and the agenda loader requests.
// Members used here but declared in other parts of the class:
//   private BroadcastReceiver unreadReceiver
//   private List<DataRow> queryAttendees(String sessionId)
//   private String loadExportedCalendarId()
//   private void hideProgress()
//   private void showRegisteredState(TextView titleView, TextView subtitleView, LinearLayout layout, boolean enabled)
//   public void shareSession()
//   private static final class SessionLoadTask
public class SessionDetailFragment extends BaseFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AdapterListener {

    /**
     * Each agenda request type has its own loader id, so add, remove and load requests never
     * replace each other.
     */
    private final static int REMOVE_FROM_MY_AGENDA_LOADER_ID = 100020;
    private final static int ADD_TO_MY_AGENDA_LOADER_ID = 100021;
    private final static int LOAD_MY_AGENDA_LOADER_ID = 100032;
    Cell calendarCell;
    private AgendaListener agendaListener;

    private SessionLoadTask loadTask;

    DataRow session;

    private Cell actionCell;

    private RecyclerView recyclerView;
    private int statusColor;
    View rootView;
    private ImageView agendaStar;
    private TextView titleView;
    private TextView subtitleView;
    private LinearLayout tagContainer;

    private volatile String sessionId;
    private boolean initialized;
    private boolean agendaView;
    private boolean isInAgenda;
    private boolean hasDetails;

    LinearLayout contentLayout;
    private ProgressDialog loadingDialog;
    private ConfbagButton adapter;

    @Override
    public void onStop() {
        super.onStop();
        // The task is cancelled and dropped so a later start creates a fresh one instead of
        // reusing a cancelled task.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // The listener is stopped and released before the reference is cleared, and is rebuilt on
        // the next start.
        if (agendaListener != null) {
            agendaListener.stopListening();
            agendaListener.release();
        }
        agendaListener = null;
        ReceiverUtils.unregisterReceiver(getContext(), unreadReceiver);
    }


    @Override
    public void onDestroyView() {
        // View references are cleared so the destroyed view hierarchy is not kept alive by the
        // fragment.
        super.onDestroyView();
        recyclerView = null;
        rootView = null;
        contentLayout = null;
        adapter = null;
        loadingDialog = null;
        actionCell = null;
        sessionList = null;
    }

    /**
     * Adds the session to the local 'myagenda' table, or updates it if it is already there.
     */
    public void addToAgendaLocally(Object sessionId, boolean isSuccess) {
        String registrantId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The argument must be a DataRow despite its name. The cast happens before the try, so a
        // wrong type is not caught below.
        DataRow registrantAgenda = (DataRow) sessionId;
        String checkId = registrantAgenda.get("id");

        ContentValues registrationInfo = new ContentValues();
        registrationInfo.put("sessionid", registrantAgenda.get("id"));
        registrationInfo.put("eventid", EventState.getInstance().getEventId());
        registrationInfo.put("registrantid", registrantId);
        try {
            // Update-or-insert keyed on "sessionid" keeps a single local row per session.
            DataRow row = Database.findRow("myagenda", "sessionid", checkId);
            if (row.has("id")) {
                Database.update("myagenda", registrationInfo, "sessionid=?", new String[]{checkId});
            } else {
                Database.insert("myagenda", registrationInfo);
            }
            // The on-screen state changes only in the agenda view and only when the row is the
            // session shown here, compared case-insensitively.
            if (agendaView && checkId.equalsIgnoreCase(this.sessionId)) {
                if (hasDetails) {
                    showRegisteredState(titleView, subtitleView, tagContainer, false);
                } else {
                    agendaStar.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                    agendaStar.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
                }
                isInAgenda = true;
            }
        } catch (Exception e) {
            AppConfig.Logger.error("ADD AGENDA LOCALLY","Error while updating dttb MY AGENDA ADD LOCALLY "+e.getMessage());
        }
        finally {
            // Runs on success and on failure, so the progress indicator never stays up after a
            // database error.
            hideProgress();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case 5344:
                // Notes need a logged-in user. Otherwise a login prompt is shown and nothing is
                // opened.
                if(UserSession.isLoggedIn()) {
                    Intent intent = new Intent();
                    intent.putExtra("type", "sessions");
                    intent.putExtra("typeid", sessionId);
                    intent.putExtra("eventid", session.get("eventid"));
                    intent.putExtra("displayTitle", session.get("name"));
                    Navigator.navigate(getHostActivity(), intent, Navigator.NOTES, session.getString("name", ""));
                    Analytics.tracker.trackEvent("notes", "session", sessionId);
                } else {
                    showLoginPrompt();
                }
                break;
            case 498:
                shareSession();
                break;
        }
        // The superclass is always called, even for items handled here.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public nhbgvfcsdxcdfvg.ergbrbfbfbbbbfb_2<Object> onCreateLoader(int id, Bundle args) {
        // With no args the loader gets a null request object.
        AsyncInputOperations requestObject = args != null ? args.<AsyncInputOperations>getParcelable("agendaRequestObject") : null;
        return new AgendaRequestLoader<>(getHostActivity(), new AgendaRequestHandler(getHostActivity()), requestObject);
    }

    public View createSessionView(final DataRow session) {
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        // Inflated without a parent, so the row's own layout params are not applied until it is
        // added somewhere.
        View row = inflater.inflate(R.layout.cell_session, null);

        int color = LocalizedStrings.getColor("textcolor");

        row.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#22222222"));
        row.findViewById(R.id.sep).setVisibility(View.VISIBLE);

        TextView text = (TextView) row.findViewById(R.id.text);
        TextView sub1 = (TextView) row.findViewById(R.id.sub1);
        TextView sub2 = (TextView) row.findViewById(R.id.sub2);

        text.setTextColor(color);
        sub1.setTextColor(color);
        sub2.setTextColor(color);

        // quotes in the id are doubled so they cannot end the SQL string literal
        List<DataRow> speakers = Database.rawQuery("SELECT * FROM speakers " +
                "INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid " +
                "WHERE speaker_session.sessionid == '" + String.valueOf(session.get("id")).replace("'", "''") + "' " +
                "ORDER BY name;");

        String speakersText = "";
        int s = speakers.size();
        if (s > 0) {
            // Names are joined with ", " between entries and none after the last, e.g. "Ann Lee,
            // Bo Kim".
            for (int k = 0; k < s; k++) {
                speakersText += StringUtils.join(speakers.get(k).get("firstname"), speakers.get(k).get("name"));
                if (k != s - 1) {
                    speakersText += ", ";
                }
            }
        }
        speakersText = speakersText == "" ? "" : speakersText;

        // Times may use "h" as the separator. "09h30" becomes "09:30" before formatting to HH:mm.
        String start = session.getString("starttime", "").replace("h", ":");
        String end = session.getString("endtime", "").replace("h", ":");
        start = DateFormatter.formatTime(getHostActivity(), start, "HH:mm");
        end = DateFormatter.formatTime(getHostActivity(), end, "HH:mm");
        String time = StringUtils.join(start, "-", end, TimeZoneFormatter.format(EventState.getInstance().getEventId()));
        text.setText(session.get("name"));
        sub1.setText(time);
        sub2.setText(speakersText);
        sub2.setVisibility(speakersText.length() == 0 ? View.GONE : View.VISIBLE);

        // The status tags are built only when this flag is enabled for the current event.
        if(FeatureFlags.isEnabled(EventState.getInstance().getEventId(), "43")) {
            // A session counts as registration-required only if the session says so and the user
            // is registered with the agenda.
            boolean isAgendaRegistrationRequired = session.getString("registrationrequired", "").equals("1") &&
                    AgendaManager.getInstance().isRegistered();

            LinearLayout tagContainer = (LinearLayout) row.findViewById(R.id.tag_container);
            Context context = getContext();

            final String statusTextFull = LocalizedStrings.getString("session_label_full");
            final int statusColorFull = Color.rgb(0xE7, 0x4C, 0x3C);
            final String statusTextClosed = LocalizedStrings.getString("session_label_closed");
            final int statusColorClosed = Color.rgb(0xE7, 0x4C, 0x3C);
            final String statusTextRegRequired = LocalizedStrings.getString("session_label_registrationrequired");
            final int statusColorRegRequired = Color.rgb(0xF3, 0x9C, 0x12);
            final String statusTextRegistered = LocalizedStrings.getString("session_label_registered");
            final int statusColorRegistered = Color.rgb(0x2E, 0xCC, 0x71);

            if (isAgendaRegistrationRequired) {
                // Registration is required for this session and the user is registered

                tagContainer.setVisibility(View.VISIBLE);

                // Is the session in my agenda locally?
                String sessionId = session.getString("id", "");
                int count = Database.count("persprog", "sessionid", sessionId);
                boolean isInPersonalAgenda = count > 0;

                // "isclosed" and "isfull" must be present on the row, since equals is called on
                // the value directly.
                boolean isClosed     = session.get("isclosed").equals("1");
                boolean isFull       = session.get("isfull").equals("1");

                // Full and closed can both show. "Registered" shows whenever the session is in the
                // personal agenda, even if full or closed.
                if(isFull) {
                    StatusLabelView statusView = new StatusLabelView(context, statusTextFull, -1, statusColorFull);
                    tagContainer.addView(statusView);
                }

                if(isClosed) {
                    StatusLabelView statusView = new StatusLabelView(context, statusTextClosed, -1, statusColorClosed);
                    tagContainer.addView(statusView);
                }

                if (isInPersonalAgenda) {
                    StatusLabelView statusView = new StatusLabelView(context, statusTextRegistered, -1, statusColorRegistered);
                    tagContainer.addView(statusView);
                } else {
                    // "Registration required" is offered only when the session can still be
                    // joined.
                    if (!isFull && !isClosed) {
                        StatusLabelView statusView = new StatusLabelView(context, statusTextRegRequired, -1, statusColorRegRequired);
                        tagContainer.addView(statusView);
                    }
                }
            } else {
                // check the session is linked with registration required sub sessions
                int countRegSubSessions = Database.count("sessions", "registrationrequired = 1 AND parentid", session.getString("id", ""));

                if (countRegSubSessions > 0 && AgendaManager.getInstance().isRegistered()
                        && !AgendaManager.getInstance().isOffline()) {
                    tagContainer.setVisibility(View.VISIBLE);
                    StatusLabelView statusView = new StatusLabelView(context, statusTextRegRequired, -1, statusColorRegRequired);
                    tagContainer.addView(statusView);
                }
            }
        }

        row.setBackgroundDrawable(ViewUtils.getCellBackground());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("id", session.get("id"));
                Navigator.navigate(getHostActivity(), intent, Navigator.DETAIL, LocalizedStrings.getString("session_title_detail"));
            }
        });

        // Any non-null "premium" value overrides the cell background set above, so this must stay
        // after setBackgroundDrawable.
        if (session.get("premium") != null) {
            row.setBackgroundColor(LocalizedStrings.getColor("premiumCellBgColor"));
        }

        return row;
    }

    public void requestAgendaUpdate(Object sessionId, Object parentId) {
        DataRow session = (DataRow) sessionId;
        DataRow parent = (DataRow) parentId;

        List<ParcelableNameValuePair> postData = new ArrayList<>();
        // The event id comes from the session this fragment shows, while the session id comes from
        // the row passed in, which may be a sub-session.
        postData.add(new ParcelableNameValuePair("eventid", this.session.get("eventid")));
        postData.add(new ParcelableNameValuePair("sessionid", session.get("id")));
        AgendaRequestObject requestObject = new AgendaRequestObject(postData, false);
        // The parent id is sent only when a parent row is given.
        if (parent != null) {
            requestObject.setParentId(parent.get("id"));
        }
        AsyncInputOperations operations = new AsyncInputOperations(ADD_TO_MY_AGENDA_LOADER_ID, requestObject);
        Bundle args = new Bundle();
        args.putParcelable("agendaRequestObject", operations);
        // The add loader id is shared by every add request, so a new add replaces any pending one.
        nhbgvfcsdxcdfvg.ergbrbfbfbbbbfb_2 loader = (nhbgvfcsdxcdfvg.ergbrbfbfbbbbfb_2)
                getHostActivity().getSupportLoaderManager().getLoader(ADD_TO_MY_AGENDA_LOADER_ID);
        if (loader != null) {
            // An existing loader is restarted so it picks up the new args. initLoader on an
            // existing id would keep the old request. forceLoad starts the request at once.
            getHostActivity().getSupportLoaderManager().restartLoader(ADD_TO_MY_AGENDA_LOADER_ID, args, this).forceLoad();
        } else {
            getHostActivity().getSupportLoaderManager().initLoader(ADD_TO_MY_AGENDA_LOADER_ID, args, this).forceLoad();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts only for request code 82 and only when the first requested permission was granted.
        // A denial or an empty result leaves the calendar untouched.
        if (requestCode == 82 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Attendee names go into the description only for meetings, one "firstname name" per
            // line. For plain sessions the description stays empty.
            String description = "";
            if (session.getString("meeting", "0").equals("1")) {
                List<DataRow> attendees = queryAttendees(sessionId);
                for (DataRow row : attendees) {
                    description += row.get("firstname") + " " + row.get("name") + "\n";
                }
            }

            String location;

            // check if it's a meeting or a session to get the correct location field
            if (session.getString("meeting", "0").equals("1")) {
                location = session.get("location");
            } else {
                location = session.get("locationname");
            }

            // if no location was found and this is not the agenda view, fall back to the session's location
            if (location == null && !agendaView) {
                location = session.get("location");
            }

            SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            Analytics.tracker.trackEvent("addtocalendar", "session", session.getString("id", ""));
            // The cell label holds the add/remove state, so a label text that matches neither
            // localized string makes the tap do nothing.
            if (calendarCell.label.getText().toString().equalsIgnoreCase(LocalizedStrings.getString("session_action_add_to_calendar"))) {
                long calendarId = CalendarUtils.addEvent(getHostActivity(), session.get("startdate"), session.get("enddate"), session.getString("name", ""), description, location, false);
                // The tag keeps the returned id even when it is not positive. The label flips to
                // "remove" only for an id above 0, so a failed insert can be retried.
                calendarCell.setTag(String.valueOf(calendarId));
                if (calendarId > 0) {
                    calendarCell.label.setText(LocalizedStrings.getString("session_action_remove_from_calendar"));
                }

            } else if (calendarCell.label.getText().toString().equalsIgnoreCase(LocalizedStrings.getString("session_action_remove_from_calendar"))) {

                Uri deleteUri = null;
                // The event to delete is found by the exported id loaded from storage, not by the
                // cell tag set when adding.
                deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(loadExportedCalendarId().toString()));
                getHostActivity().getContentResolver().delete(deleteUri, null, null);

                calendarCell.label.setText(LocalizedStrings.getString("session_action_add_to_calendar"));
            }
        }
    }


    public void loadMyAgenda() {
        // All four conditions must hold. Otherwise no request is made and the stored agenda stays
        // as it is.
        if (NetworkUtils.isOnline(getHostActivity())
                && !AgendaManager.getInstance().isOffline()
                && AgendaRequestHandler.isAgendaEnabled()
                && AgendaManager.getInstance().isRegistered()) {
            List<ParcelableNameValuePair> postData = new ArrayList<>();
            postData.add(new ParcelableNameValuePair("eventid", EventState.getInstance().getEventId()));
            postData.add(new ParcelableNameValuePair("appid", AppConfig.appId));
            AgendaRequestObject requestObject = new AgendaRequestObject(postData, false);
            AsyncInputOperations operations = new AsyncInputOperations(LOAD_MY_AGENDA_LOADER_ID, requestObject);
            Bundle args = new Bundle();
            args.putParcelable("agendaRequestObject", operations);
            nhbgvfcsdxcdfvg.ergbrbfbfbbbbfb_2 loader = (nhbgvfcsdxcdfvg.ergbrbfbfbbbbfb_2)
                    getHostActivity().getSupportLoaderManager().getLoader(LOAD_MY_AGENDA_LOADER_ID);
            if (loader != null) {
                getHostActivity().getSupportLoaderManager().restartLoader(LOAD_MY_AGENDA_LOADER_ID, args, this).forceLoad();
            } else {
                getHostActivity().getSupportLoaderManager().initLoader(LOAD_MY_AGENDA_LOADER_ID, args, this).forceLoad();
            }
        }
    }

    /**
     * The argument must be a DataRow with an "id". The request reuses the pattern of
     * requestAgendaUpdate with the remove loader id.
     */
    public void removeFromAgenda(Object sessionId) {
        DataRow session = (DataRow) sessionId;

        List<ParcelableNameValuePair> postData = new ArrayList<>();
        postData.add(new ParcelableNameValuePair("eventid", this.session.get("eventid")));
        postData.add(new ParcelableNameValuePair("sessionid", session.get("id")));
        AgendaRequestObject requestObject = new AgendaRequestObject(postData, false);
        AsyncInputOperations operations = new AsyncInputOperations(REMOVE_FROM_MY_AGENDA_LOADER_ID, requestObject);
        Bundle args = new Bundle();
        args.putParcelable("agendaRequestObject", operations);
        nhbgvfcsdxcdfvg.ergbrbfbfbbbbfb_2 loader = (nhbgvfcsdxcdfvg.ergbrbfbfbbbbfb_2)
                getHostActivity().getSupportLoaderManager().getLoader(REMOVE_FROM_MY_AGENDA_LOADER_ID);
        if (loader != null) {
            getHostActivity().getSupportLoaderManager().restartLoader(REMOVE_FROM_MY_AGENDA_LOADER_ID, args, this).forceLoad();
        } else {
            getHostActivity().getSupportLoaderManager().initLoader(REMOVE_FROM_MY_AGENDA_LOADER_ID, args, this).forceLoad();
        }
    }

}
