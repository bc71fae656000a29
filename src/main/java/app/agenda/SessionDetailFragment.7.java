package app.agenda;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import adapters.AdapterListener;
import chat.ChatChannels;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.agenda.AgendaHelper;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.utils.ActionUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppLog;
import com.melvovio.app.utils.ConfbagButton;
import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.ModuleUtils;
import com.melvovio.app.utils.ScreenTracker;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.LinkedObjectUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.DocumentUtils;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.SessionRegistrationHelper;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.ExpandableHtmlDescriptionView;
import com.melvovio.app79247924.R;
import data.Database;
import localization.LocalizedStrings;
import permissions.PermissionHelper;
import related.RelatedItems;
import user.UserSession;
import viewmodels.SessionViewModel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Detail screen for one session or meeting. It builds either the agenda layout or the plain
 * layout, depending on agendaView, and adds one action cell per available feature.
 */
public class SessionDetailFragment extends BaseFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AdapterListener {

    DataRow session;
    SessionViewModel viewModel;
    View rootView;
    Cell calendarCell;
    private String ratingType;
    private volatile String sessionId;
    private volatile String eventUrl;
    private boolean agendaView;
    private DataRow chatSession;

    private String agendaQuery;

    private boolean isCreated;

    private ProgressBar progressBar;

    private ImageView agendaStar;
    private LinearLayout actionContainer;
    /**
     * Mirrors the agenda row's "ismyagenda" flag and drives the star icon and its description.
     */
    private boolean isInAgenda;
    private boolean actionPending;

    /**
     * Holds the chat's unread count for the badge. It is reset to 0 when the chat is opened.
     */
    private int selectedIndex;
    private String pubnubChannelId;
    private String chatConversationId;

    LinearLayout contentLayout;

    private ConfbagButton confbagButton;

    private boolean isLoading;

    /**
     * The first role of the current registrant, or the default role when none is stored.
     */
    private String registrantRoles = Constants.DEFAULT_REGISTRANT_ROLE;

    private String allowSessionRatings = "";
    private String allowSessionReviews = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a repeat call the cached rootView is still attached to the ScrollView from the
        // previous call. It has to be detached first, because a view can have only one parent and
        // addView below would throw IllegalStateException. On reuse, only the ScrollView wrapping,
        // AgendaHelper.onSessionShown and the view log run again.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        } else {
            sessionId = M().getString("id");
            if (session == null) {

                session = Database.getFirst("sessions", "id", sessionId);

                // Meetings always use the plain detail layout, never the agenda one.
                if (session.getOrDefault("meeting", "0").equals("1"))
                    agendaView = false;
            }

            viewModel = ViewModelProviders.of(this).get(SessionViewModel.class);

            if (agendaView) {
                rootView = inflater.inflate(R.layout.layout_agenda_detail, null, false);
                agendaStar = rootView.findViewById(R.id.iv_agenda);
                agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
                actionContainer = rootView.findViewById(R.id.ll_add_to_agenda);
                progressBar = rootView.findViewById(R.id.pb_loading);
                // Agenda items are fetched only when online and while no add/remove action is in
                // flight.
                if (NetworkUtils.isOnline() && !actionPending) {
                    loadAgendaItems(true, 100034);
                }
            } else {
                rootView = inflater.inflate(R.layout.sessiondetailrealty, null, false);
            }

            agendaQuery = AgendaHelper.getAgendaQuery();
            // Narrows the shared agenda query from top-level sessions to this one session. If the
            // query does not contain this exact filter text, it runs unchanged and only its first
            // row is used.
            if (agendaQuery.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
                agendaQuery = agendaQuery.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)",
                        "sessions.id=" + sqlLiteral(sessionId));
            }

            if (agendaView) {

                if (!StringUtils.isEmpty(sessionId) && !StringUtils.isEmpty(agendaQuery)) {
                    List<DataRow> dataRows = Database.rawQuery(agendaQuery);
                    // The assignment inside the condition replaces the row loaded by id with the
                    // agenda row, which is the one that carries "ismyagenda". isInAgenda changes
                    // only for "0" or "1"; any other value leaves it as it was.
                    if (dataRows.size() > 0 && (session = dataRows.get(0)).get("ismyagenda") != null) {
                        if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                            isInAgenda = false;
                        } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                            isInAgenda = true;
                        }
                    }
                }

                // A locked agenda hides both the star and the add/remove action, so the user
                // cannot change membership here.
                if (AgendaManager.getInstance().isLocked()) {
                    agendaStar.setVisibility(View.GONE);
                    actionContainer.setVisibility(View.GONE);
                }

            } else {
                session = Database.getFirst("sessions", "id", sessionId);
            }

            if (agendaView) {
                // The agenda layout takes its label from module 107, while the plain one uses the
                // default module label for the session's event.
                eventUrl = FeatureFlags.getModuleLabel("107", EventState.getInstance().getEventId());
                if (isInAgenda) {
                    agendaStar.setImageDrawable(ViewUtils.tintDrawable(H(), R.drawable.ic_star_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                    agendaStar.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
                } else {
                    agendaStar.setImageDrawable(ViewUtils.tintDrawable(H(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                    agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
                }
            } else {
                eventUrl = FeatureFlags.getLabel(FeatureFlags.DEFAULT_MODULE, session.get("eventid"));
            }

            ScreenTracker.track(this, ScreenTracker.screen("10", "detail", sessionId));

            // The saved id is used only when none came in through the arguments. The session row
            // is then reloaded the same way as above.
            if (savedInstanceState != null && sessionId == null) {
                sessionId = savedInstanceState.getString("id");
                if (agendaView) {
                    if (!StringUtils.isEmpty(sessionId)) {
                        agendaQuery = AgendaHelper.getAgendaQuery();
                        if (agendaQuery.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
                            agendaQuery = agendaQuery.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)",
                                    "sessions.id=" + sqlLiteral(sessionId));
                        }
                        List<DataRow> dataRows = Database.rawQuery(agendaQuery);
                        if (dataRows.size() > 0 && (session = dataRows.get(0)).get("ismyagenda") != null) {
                            if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                                isInAgenda = false;
                            } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                                isInAgenda = true;
                            }
                        }
                    }
                } else {
                    session = Database.getFirst("sessions", "id", sessionId);
                }
            }

            // With no session row the screen is a blank view and none of the cells below are
            // built.
            if (!session.has("id")) {
                AppLog.Logger.error("Session", "Session not found : " + sessionId);
                return new View(getContext());
            }

            // Only the first of a comma-separated role list is kept: "speaker,attendee" gives
            // "speaker". A missing value falls back to the default role.
            registrantRoles = Database.getFirst(
                    "registrant", "id", UserSession.getUser(H()).get("id"))
                    .get("reg_roles");
            if(registrantRoles == null){
                registrantRoles = Constants.DEFAULT_REGISTRANT_ROLE;

            }else{
                String[] split = registrantRoles.split(",");
                if(split != null){
                    registrantRoles = split[0];
                }
            }

            ViewUtils.setText(R.id.name,
                    session.getOrDefault("name", ""),
                    rootView);
            SessionRegistrationHelper registrationHelper = new SessionRegistrationHelper(H(), rootView,
                    SessionRegistrationHelper.RegistrationType.session, sessionId, session.get("eventid"));

            final List<String> imageUrls = new ArrayList<>();
            bindSessionDetails(imageUrls);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The description is added only when the row has one, as a collapsible HTML view.
            if(session.has("description")) {
                ExpandableHtmlDescriptionView expandableHtmlDescriptionView =
                        new ExpandableHtmlDescriptionView(getContext(), session.getFormatted("description"));
                ((LinearLayout) rootView.findViewById(R.id.container)).addView(expandableHtmlDescriptionView);
            }


            // Ratings and reviews need module 106 on the event and never apply to meetings.
            if(ModuleUtils.hasModule(EventState.getInstance().getEventId(), "106")
                    && session.getOrDefault("meeting", "0").equals("0")){
                DataRow reviews = Database.getFirst(
                                "ratingsnreviewssettings", "eventid",
                                EventState.getInstance().getEventId());

                allowSessionRatings = reviews.getOrDefault("allowsessionratings", "0");
                String isAnonymous = reviews.getOrDefault("anonymous", "0");
                allowSessionReviews = reviews.getOrDefault("allowsessionreviews", "0");
                boolean activateForSession = session.has("allowSessionRating")
                        && session.get("allowSessionRating").equals("1");
                boolean reviewForSessionActivate = session.has("allowsessionreview")
                        && session.get("allowsessionreview").equals("1");

                // The rating cell takes precedence: at most one of rating or review is added. Both
                // need a logged-in user unless the event allows anonymous feedback. ratingType
                // records which one was loaded, "1" for rating and "2" for review.
                if(activateForSession && allowSessionRatings.equals("1") && (UserSession.isLoggedIn(getContext())
                    || isAnonymous.equals("1"))){
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell , null);
                    ViewUtils.addToContainer(rootView,view);
                    ViewUtils.styleViews((ViewGroup) view);
                    startLoadTask("1", sessionId);
                    ratingType = "1";
                } else if(reviewForSessionActivate  && allowSessionReviews.equals("1")
                        && (UserSession.isLoggedIn(getContext())
                        || isAnonymous.equals("1")) ){
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell , null);
                    ViewUtils.addToContainer(rootView,view);
                    ViewUtils.styleViews((ViewGroup) view);
                    startLoadTask("2", sessionId);
                    ratingType = "2";
                }
            }

            if (isLoading){
                setupSpeakerList();
            }

            // Speakers are sorted by surname, then first name, case-insensitively. The same order
            // is used for the joined label below.
            final List<DataRow> speakers = Database.rawQuery("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == "
                    + sqlLiteral(sessionId) + " ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE");
            if(speakers.size() > 0) {
                // Joins full names with ", " and no trailing separator, e.g. "Ann Lee, Bo Kim".
                int lenght = speakers.size();
                String resultspeakers = "";
                for (int i = 0; i < lenght; i++) {
                    resultspeakers += StringUtils.joinName(speakers.get(i).get("firstname"),
                            speakers.get(i).get("name"));

                    if (i != lenght - 1)
                        resultspeakers += ", ";
                }

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A single speaker opens that speaker directly. Several speakers open the
                        // session's speaker list, titled after the event's module-40 launcher.
                        if (speakers.size() == 1) {
                            Intent i = new Intent();
                            i.putExtra("id", speakers.get(0).get("speakerid"));
                            if(agendaView){
                                i.putExtra("isFromAgenda", true);
                            }
                            Navigator.navigate(
                                    H(),
                                    i,
                                    Navigator.SPEAKER_DETAIL,
                                    LocalizedStrings
                                            .getString("speaker_title_detail"));
                        } else {
                            String title = Database
                                    .getFirstWhere(
                                            "launchers",
                                            "moduletypeid =? AND eventid =?",
                                            new String[]{
                                                    "40",
                                                    EventState
                                                            .getInstance()
                                                            .getEventId()})
                                    .get("title");
                            Intent i = new Intent();
                            i.putExtra("sessionid", sessionId);
                            i.putExtra("eventid", session.get("eventid"));
                            if(agendaView){
                                i.putExtra("isFromAgenda", true);
                            }
                            Navigator.navigate(H(), i,
                                    Navigator.SESSION_SPEAKERS, title);
                        }
                        Analytics.tracker.logAction(
                                "speakersfromsession", "session", sessionId);
                    }
                };

                LinearLayout view;
                if (agendaView) {
                    view = ViewUtils.addAgendaCell(rootView, resultspeakers, listener,
                            ViewUtils.tintDrawable(H(), R.drawable.icon_speaker_agenda_detail, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    view = ViewUtils.addActionCell(rootView, resultspeakers, listener,
                            ViewUtils.tintDrawable(H(), R.drawable.icon_contact, LocalizedStrings.getColor("actionImageOverlayColor")));
                }
                view.setBackgroundDrawable(ViewUtils.cellBackground());
                view.setLayoutParams(layoutParams);
                view.setContentDescription(
                        LocalizedStrings.getString(Constants.SPEAKERS_LABEL_KEY)
                                + " " + resultspeakers);
            }

            if (session.has("url")) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.putExtra("url", session.get("url"));
                        Navigator.navigate(
                                H(),
                                i,
                                Navigator.WEB, session.get("name"));
                        Analytics.tracker.logLink(
                                "website"
                                , "session", sessionId,
                                session.get("url"));
                    }
                };
                LinearLayout layout;

                if (agendaView) {
                    layout = ViewUtils.addAgendaCell(rootView, LocalizedStrings.getString("session_action_website"), listener,
                            ViewUtils.tintDrawable(H(), R.drawable.icon_website, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    layout = ViewUtils.addActionCell(rootView, LocalizedStrings.getString("session_action_website"), listener,
                            ViewUtils.tintDrawable(H(), R.drawable.icon_website, LocalizedStrings.getColor("actionImageOverlayColor")));
                }

                layout.setBackgroundDrawable(ViewUtils.cellBackground());
                layout.setLayoutParams(layoutParams);

            }


            // Meetings keep their place in "location" and sessions in "locationname". Only the
            // non-agenda layout falls back to "location" when "locationname" is missing.
            String locationvalue = session.getOrDefault("meeting", "0").equals("1") ?
                    "location" : "locationname";
            String locationName = session.get(locationvalue);
            String location = locationName == null && !agendaView ? session.get("location") : locationName;

            if (location != null) {
                View.OnClickListener listener = null;
                // The floorplan link needs a non-zero xpos. Without it the cell is shown with a
                // null listener, so it does not open the floorplan. A non-numeric xpos makes
                // parseFloat throw.
                if (session.has("xpos") && Float.parseFloat(session.get("xpos")) != 0) {
                    listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.putExtra("eventid", session.get("eventid"));
                            i.putExtra("mapid", session.get("mapid"));
                            i.putExtra("sessionid", session.get("id"));
                            Navigator.navigate(
                                    H(),
                                    i,
                                    Navigator.FLOORPLAN, location);
                            Analytics.tracker
                                    .logAction("showonfloorplan",
                                            "session", sessionId);
                        }

                    };
                }
                LinearLayout layout;
                if (agendaView) {
                    layout = ViewUtils.addAgendaCell(rootView, location, listener,
                            ViewUtils.tintDrawable(H(), R.drawable.icon_floorplan, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    layout = ViewUtils.addActionCell(rootView, location, listener,
                            ViewUtils.tintDrawable(H(), R.drawable.icon_floorplan, LocalizedStrings.getColor("actionImageOverlayColor")));
                }
                layout.setBackgroundDrawable(ViewUtils.cellBackground());
                layout.setContentDescription(
                        LocalizedStrings.getString(
                                "meetingrequest_label_location") + " " + location);
            }

            ViewUtils.prepareView(R.id.confbag, rootView);


            View.OnClickListener noteslistener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (UserSession.hasUser()) {
                        Intent i = new Intent();
                        i.putExtra("type", "sessions");
                        i.putExtra("typeid", sessionId);
                        i.putExtra("eventid", session.get("eventid"));
                        i.putExtra("displayTitle", session.get("name"));

                        Navigator.navigate(H(), i, Navigator.NOTES, session.getOrDefault("name", ""));
                        Analytics.tracker.logAction("notes", "session", sessionId);
                    } else {
                        showLoginRequired();
                    }
                }
            };

            // Notes are gated by module "10" in the plain layout and by "107" in the agenda
            // layout. Both use the title of module 35, and opening notes requires a signed-in
            // user.
            if (!agendaView) {
                boolean showNotes = FeatureFlags.isModuleActive("10");
                if (showNotes) {
                    LinearLayout layout = ViewUtils.addActionCell(rootView, FeatureFlags.getModuleTitle("35", session.get("eventid")), noteslistener,
                            ViewUtils.tintDrawable(H(), R.drawable.icon_notes_agenda, LocalizedStrings.getColor("actionImageOverlayColor")));
                    layout.setBackgroundDrawable(ViewUtils.cellBackground());
                }
            } else {
                boolean showNotes = FeatureFlags.isModuleActive("107");
                if (showNotes) {
                    LinearLayout layout = ViewUtils.addAgendaCell(rootView, FeatureFlags.getModuleTitle("35", session.get("eventid")), noteslistener,
                            ViewUtils.tintDrawable(H(), R.drawable.icon_notes_agenda, LocalizedStrings.getColor("actionImageOverlayColor")));
                    layout.setBackgroundDrawable(ViewUtils.cellBackground());
                }
            }


            // The confbag button appears only when the session allows it and binds with the label
            // chosen above for the current layout.
            if (session.getOrDefault("allowAddToConfbag", "0").equals("1")) {
                confbagButton = new ConfbagButton(this, rootView, ConfbagButton.ItemType.session, session.get("id"), session.get("eventid"), null);
                if(agendaView){
                    confbagButton.bindAgenda(eventUrl);
                }else {
                    confbagButton.bind(eventUrl);
                }
            }


            // Outside the agenda layout, registration is hidden when capacity is zero or missing.
            // A non-numeric capacity makes parseInt throw.
            if (Integer.parseInt(session.getOrDefault("maximumcapacity", "0")) == 0 && !agendaView)
                registrationHelper.hideRegistration();

            if (isChatEnabled()) {
                if (session.getOrDefault("enablesessionchat", "0").equals("1") && session.getOrDefault("meeting", "0").equals("0")) {
                    Cell chatCell = ViewUtils.addCell(rootView, "Session Chat", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent mIntent = new Intent();
                            // The cell stays inert until a conversation id is known.
                            if (TextUtils.isEmpty(chatConversationId)) {
                                return;
                            }
                            mIntent.putExtra("id", chatConversationId);
                            mIntent.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
                            // Opening the chat clears the unread count shown on the cell.
                            setSelectedIndex(0);
                            Navigator.navigate(H(), mIntent, Navigator.CHAT, session.get("name"));
                        }
                    }, ViewUtils.tintDrawable(H(), R.drawable.icon_chat_contact_detail, LocalizedStrings.getColor("actionImageOverlayColor")), null);

                    if (session.has("sessionChatConversationId")) {
                        chatConversationId = session.getOrDefault("sessionChatConversationId", null);
                    }
                    if (session.has("pubnubchannelid")) {
                        pubnubChannelId = session.getOrDefault("pubnubchannelid", null);
                    }

                    // The unread badge is shown only for a conversation row that has an
                    // "unreadcount" column. That count becomes selectedIndex.
                    if (!TextUtils.isEmpty(chatConversationId)) {
                        getOrCreateConversation();
                        DataRow conversation = chatSession;
                        if (conversation != null && conversation.has("unreadcount")) {
                            setSelectedIndex(Integer.parseInt(chatSession.getOrDefault("unreadcount", "0")));
                            bindUnreadBadge(chatCell);
                        }
                    }

                    // The channel subscription is independent of the conversation id and happens
                    // whenever a channel id is present.
                    if (!TextUtils.isEmpty(pubnubChannelId)) {
                        ChatChannels.subscribe(H(), pubnubChannelId);
                    }

                    chatCell.setBackgroundDrawable(ViewUtils.cellBackground());
                }
            }
            // Questions
            boolean showQuestions = session.getOrDefault("meeting", "0").equals("0")
                    && Database.count(
                    "launchers",
                    "eventid == '"
                            + session.get("eventid")
                            + "' AND moduletypeid",
                    "61") > 0;

            if (showQuestions && session.has("allowQandA")
                    && session.get("allowQandA").equals("1")) {
                final DataRow qaLauncher = Database
                        .getFirst(
                                "launchers",
                                "eventid == '"
                                        + session.get(
                                        "eventid") + "' AND moduletypeid",
                                "61");
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A "native" launcher opens the in-app Q&A with a query for this session's
                        // speaker names. Any other display type opens the launcher's web URL.
                        if (qaLauncher.getOrDefault("displaytype", "").equals("native")) {
                            Intent i = new Intent();
                            String query = String
                                    .format(
                                            "SELECT speakers.name FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == %1$s",
                                            sqlLiteral(sessionId));
                            i.putExtra("launcherid", qaLauncher.get("id"));
                            i.putExtra("query", query);
                            Navigator.navigate(H(), i,
                                    Navigator.NATIVE_LAUNCHER, qaLauncher.get("title"));
                        } else {
                            // The parameters are appended with "&", so mobileurl is expected to
                            // already carry a query string.
                            final String weburl = qaLauncher.getOrDefault(
                                    "mobileurl", "")
                                    + "&datasource=speaker&datasourceparent=session&datasourceparentid="
                                    + sessionId;
                            ActionUtils.openUrl(SessionDetailFragment.this, weburl);
                        }
                    }
                };

                LinearLayout layout;
                if (agendaView) {
                    layout = ViewUtils.addAgendaCell(rootView, qaLauncher.getOrDefault(
                            "title", ""),
                            listener, ViewUtils
                                    .tintDrawable(H(), R.drawable.icon_question,
                                            LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    layout = ViewUtils.addActionCell(rootView, qaLauncher.getOrDefault(
                            "title", ""),
                            listener, ViewUtils
                                    .tintDrawable(H(), R.drawable.icon_question,
                                            LocalizedStrings.getColor("actionImageOverlayColor")));
                }
                layout.setBackgroundDrawable(ViewUtils.cellBackground());

            }


            boolean showSessionSurvey =
                    session.getOrDefault("meeting", "0").equals("0")
                            && Database.count(
                                "launchers",
                                "eventid == '"
                                        + session.get("eventid")
                                        + "' AND moduletypeid",
                                "102") > 0;

            if (showSessionSurvey) {
                setupQuestionAction(agendaView);
            }


            // Ratings
            boolean showRatings = session.getOrDefault("meeting", "0").equals("0")
                    && Database.count(
                    "launchers",
                    "eventid == '"
                            + session.get("eventid")
                            + "' AND moduletypeid",
                    "60") > 0;

            if (showRatings && session.has("allowSessionRating")
                    && session.get("allowSessionRating").equals("1")) {
                final DataRow ratingsLauncher = Database
                        .getFirst("launchers",
                                "eventid == '"
                                        + session.get("eventid")
                                        + "' AND moduletypeid",
                                "60");
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As with Q&A, a "native" launcher gets a query naming this session.
                        // Otherwise the web URL is opened with the session as the rated object.
                        if (ratingsLauncher.getOrDefault("displaytype", "").equals("native")) {
                            final String query = String
                                    .format(
                                            "SELECT name FROM sessions WHERE id == %1$s",
                                            sqlLiteral(sessionId));
                            Intent i = new Intent();
                            i.putExtra("launcherid", ratingsLauncher.get("id"));
                            i.putExtra("query", query);
                            Navigator.navigate(H(), i,
                                    Navigator.NATIVE_LAUNCHER, ratingsLauncher.get("title"));
                        } else {
                            Database.useDatabase("app");
                            String url = ratingsLauncher.getOrDefault("mobileurl", "")
                                    + "&rateobject=session&rateobjectid="
                                    + sessionId;
                            ActionUtils.openUrl(
                                    SessionDetailFragment.this, url);
                        }
                        Analytics.tracker
                                .logAction("sessionrating", "session", session.get("id"));
                    }
                };
                LinearLayout layout;
                if (agendaView) {
                    layout = ViewUtils.addAgendaCell(rootView, ratingsLauncher
                            .getOrDefault("title", ""), listener, ViewUtils
                            .tintDrawable(H(), R.drawable.icon_rating, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {

                    layout = ViewUtils.addActionCell(rootView, ratingsLauncher
                            .getOrDefault("title", ""), listener, ViewUtils
                            .tintDrawable(H(), R.drawable.icon_rating, LocalizedStrings.getColor("actionImageOverlayColor")));
                }
                layout.setBackgroundDrawable(ViewUtils.cellBackground());

            }
            boolean allowAddToCalendar = getResources().getBoolean(R.bool.allow_add_to_calendar);
            if (allowAddToCalendar) {

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The add/remove state lives in the cell's title text. The title is
                        // compared case-insensitively with the localized labels and switched only
                        // after the calendar write succeeds, so a failed insert or delete leaves
                        // the label as it was.
                        calendarCell = ((Cell) v);
                        String attendee = "";
                        // For meetings, the attendees are written into the calendar entry one per
                        // line as "first last".
                        if (session.getOrDefault("meeting", "0").equals("1")) {
                            List<DataRow> attendeeList = (List<DataRow>) querySessionsBridge(SessionDetailFragment.this, sessionId);
                            for (DataRow col : attendeeList) {
                                attendee += col.get("firstname") + " "
                                        + col.get("name") + "\n";
                            }
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                        Analytics.tracker.logAction("addtocalendar",
                                "session", session.getOrDefault("id", ""));

                        if (PermissionHelper.check(H(),
                                Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

                            if (calendarCell.titleView.getText().toString()
                                    .equalsIgnoreCase(LocalizedStrings
                                            .getString("session_action_add_to_calendar"))) {
                                // A positive id means the event was inserted. It is stored as
                                // exported_calendar_id so a later removal can find the calendar
                                // row.
                                long id = ActionUtils.addCalendarEvent(H(),
                                        session.get("startdate"), session
                                                .get("enddate"), session
                                                .getOrDefault("name", ""),
                                        attendee, location, false);

                                if (id > 0) {
                                    ContentValues values = new ContentValues();
                                    values.put("exported_calendar_id",
                                            String.valueOf(id));
                                    Database.update("sessions", values, "id = " + sqlLiteral(sessionId));
                                    calendarCell.titleView.setText(
                                            LocalizedStrings
                                                    .getString("session_action_remove_from_calendar"));
                                }

                            } else if (calendarCell.titleView.getText()
                                    .toString()
                                    .equalsIgnoreCase(
                                            LocalizedStrings
                                                    .getString("session_action_remove_from_calendar"))) {
                                ContentResolver cr = H().getContentResolver();
                                // The calendar event is deleted by its numeric id, so the value
                                // used here must parse as a long or parseLong throws.
                                Uri uri = ContentUris
                                        .withAppendedId(
                                                CalendarContract.Events.CONTENT_URI,
                                                Long.parseLong(buildQueryBridge(SessionDetailFragment.this).toString()));
                                int rows = cr.delete(uri, null, null);
                                if (rows > 0) {
                                    calendarCell.titleView.setText(
                                            LocalizedStrings
                                                    .getString("session_action_add_to_calendar"));

                                    // By this point the title already reads "add", so a failed
                                    // local reset is only logged and does not undo the label.
                                    try {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("exported_calendar_id", "0");
                                        Database.update("sessions", contentValues, "id = " + sqlLiteral(sessionId));
                                    } catch (Exception ex) {
                                        AppLog.Logger.error("REMOVE CALENDAR EVENT ID LOCALLY", "Error while updating db For calendar event " + ex.getMessage());
                                    }
                                }
                            }
                        } else {
                            // Without write access nothing is written to the calendar; the
                            // permission is requested with code 82.
                            ActivityCompat.requestPermissions(H(),
                                    new String[]{Manifest.permission.WRITE_CALENDAR}, 82);
                        }
                    }
                };

                if (agendaView) {
                    // Only the agenda layout picks its first label from the stored export state.
                    // The plain layout always starts on "add".
                    if(isEnabledFlag(getExportedCalendarIdText())){
                        ViewUtils.addAgendaCell(rootView, LocalizedStrings
                                .getString("session_action_remove_from_calendar"), listener, ViewUtils
                                .tintDrawable(H(), R.drawable.icon_agenda, LocalizedStrings.getColor("actionImageOverlayColor")))
                                .setBackgroundDrawable(ViewUtils.cellBackground());

                    }else{
                        ViewUtils.addAgendaCell(rootView, LocalizedStrings
                                .getString("session_action_add_to_calendar"), listener, ViewUtils
                                .tintDrawable(H(), R.drawable.icon_agenda, LocalizedStrings.getColor("actionImageOverlayColor")))
                                .setBackgroundDrawable(ViewUtils.cellBackground());

                    }
                } else {
                    ViewUtils.addActionCell(rootView, LocalizedStrings
                            .getString("session_action_add_to_calendar"), listener, ViewUtils
                            .tintDrawable(H(), R.drawable.icon_agenda, LocalizedStrings.getColor("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewUtils.cellBackground());

                }

            }
            List<DataRow> docs = Database.getAll("confbag", "itemtable == 'session' AND tableid", sessionId);
            for (final DataRow doc : docs) {
                String documentName = DocumentUtils.getFileName(doc.get("documentlink"));

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.tracker
                                .logAction("opendocument",
                                        "session", sessionId);
                        // Opening a document needs both storage permissions. Otherwise the link is
                        // recorded under the same code 80 as the permission request.
                        if (PermissionHelper.check(H(),
                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && PermissionHelper.check(H(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                            ActionUtils.openDocument(H(),
                                    doc.get("documentlink"));
                        } else {
                            pendingPermissions.add(new BaseFragment.PendingPermission(80, doc.get(
                                    "documentlink")));
                            ActivityCompat.requestPermissions(H(),
                                    new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
                        }

                    }
                };
                LinearLayout layout;
                if (agendaView) {
                    layout = ViewUtils.addAgendaCell(rootView, documentName, listener, ViewUtils
                            .tintDrawable(H(), R.drawable.icon_attachment, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    layout = ViewUtils.addActionCell(rootView, documentName, listener, ViewUtils
                            .tintDrawable(H(), R.drawable.icon_attachment, LocalizedStrings.getColor("actionImageOverlayColor")));
                }
                layout.setBackgroundDrawable(ViewUtils.cellBackground());
                layout.setContentDescription(LocalizedStrings.getString("general_label_document") + " " + documentName);

            }

            // Related items are added only while isCreated is false.
            if (!isCreated) {
                ViewGroup container1 = rootView.findViewById(R.id.container);
                RelatedItems.addTo(container1,
                        session.get("eventid"), sessionId,
                        H(), agendaView, false, agendaView);
            }

            String type = "session";
            ViewUtils.addSharedActions(this, type, sessionId, rootView, agendaView);
            LinkedObjectUtils.addLinkedObjects(this, rootView, type, session.get("id"));

            // Collects active, non-deleted forms linked to the session itself, to its session
            // group if it has one, or to any of its tracks. Grouping by destination lists a form
            // only once even when it is linked through several origins.
            StringBuilder linkedObjectBuilder = new StringBuilder();
            linkedObjectBuilder.append("select linkedobject.*,forms.title from linkedobject join forms ON (linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0') where linkedobject.originitemid = " +
                    sqlLiteral(session.get("id")));

            if(session.has("sessiongroupid")) {
                linkedObjectBuilder.append(" OR linkedobject.originitemid = " +
                        sqlLiteral(session.get("sessiongroupid")));
            }

            linkedObjectBuilder.append(" OR linkedobject.originitemid IN (select sessiontracks.trackid from sessiontracks where sessiontracks.sessionid = " +
                    sqlLiteral(session.get("id")) + ")");

            linkedObjectBuilder.append(" group by linkedobject.destinationitemid");

            final List<DataRow> linkedObjectDataList = Database.rawQuery(linkedObjectBuilder.toString());
            if (linkedObjectDataList != null && !linkedObjectDataList.isEmpty()) {
                LinkedObjectUtils.addForms(this, rootView, linkedObjectDataList, agendaView);
            }

            if (agendaView) {
                // The session image is appended after the URLs gathered by bindSessionDetails. The
                // list is joined with a trailing comma, e.g. "a.jpg,b.jpg,", and the gallery opens
                // at index 0.
                if (session.has("imageurl")) {
                    ImageView agendaSessionImage = rootView.findViewById(R.id.iv_session);
                    ImageLoader.load(agendaSessionImage, session.get("imageurl"));
                    imageUrls.add(session.get("imageurl"));

                    String urls = "";
                    for (String str : imageUrls)
                        urls += str + ",";

                    String finalImageUrlsList = urls;
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Analytics.tracker.logAction("photos", "session", session.get("id"));
                            Intent i = new Intent(H(), Gallery.class);
                            i.putExtra("local", false);
                            i.putExtra("urls", finalImageUrlsList);
                            i.putExtra("index", 0);
                            H().startActivity(i);
                        }
                    };
                    ViewUtils.addAgendaCell(rootView, LocalizedStrings.getString("info_action_images"), listener, ViewUtils
                            .tintDrawable(H(), R.drawable.ic_camera, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    // Without an image, the agenda layout shifts the detail and action areas by
                    // fixed dp margins and shows a spacer in the navbar colour.
                    ViewGroup.MarginLayoutParams marginLayoutParams = new CoordinatorLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    marginLayoutParams.setMargins(
                            AgendaHelper.dpToPx(20),
                            AgendaHelper.dpToPx(40),
                            AgendaHelper.dpToPx(20),
                            AgendaHelper.dpToPx(20));
                    LinearLayout ll_detail = rootView.findViewById(R.id.ll_detail);
                    ll_detail.setLayoutParams(marginLayoutParams);

                    CoordinatorLayout.LayoutParams layoutParams1 =
                            (CoordinatorLayout.LayoutParams) actionContainer.getLayoutParams();
                    layoutParams1.setMargins(AgendaHelper.dpToPx(50), AgendaHelper.dpToPx(0), AgendaHelper.dpToPx(50), AgendaHelper.dpToPx(50));

                    View emptyView = rootView.findViewById(R.id.empty_view);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setBackgroundColor(LocalizedStrings.getColor("navbarColor"));
                }
            }

            // Only non-meeting children of this session are listed, ordered by start time and then
            // name. contentLayout stays null when there are none.
            List<DataRow> subsessions = Database.getAllOrdered(
                    "sessions", "meeting == '0' AND parentid", sessionId, "starttime, name COLLATE NOCASE");
            if (subsessions.size() > 0) {
                String title = LocalizedStrings
                        .getString("session_header_subsessions");

                ViewUtils.addHeader(title, rootView);
                contentLayout = ViewUtils.addListContainer(rootView);
            }

            String attendeeId = UserSession.getAttendeeId(H());
            // A meeting still awaiting this attendee's answer shows accept and decline buttons.
            // Both clicks go to this fragment's onClick.
            DataRow handshake = Database.getFirst(
                    "persprog",
                    "meetingstatus == 'awaiting response' AND sessionid == "
                            + sqlLiteral(sessionId) + " AND attendeeid",
                    attendeeId);
            if (handshake.has("sessionid")) {
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.accept).setOnClickListener(this);
                rootView.findViewById(R.id.decline).setOnClickListener(this);
            }
        }

        // A new ScrollView is created on every call, which is why rootView is detached from the
        // old one above.
        ScrollView sv = new ScrollView(H());
        sv.addView(rootView);
        if (agendaView) {
            sv.setFillViewport(true);
            AgendaHelper.onSessionShown(session.get("id"));
        }

        Analytics.tracker.logView("session", sessionId);

        return sv;
    }

    /**
     * Quotes the value as an SQL string literal and doubles any single quotes inside it, so
     * O'Brien becomes 'O''Brien'. String.valueOf turns a null id into the text "null", which is
     * matched as the string 'null' rather than as SQL NULL.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
