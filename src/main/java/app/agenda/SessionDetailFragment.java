/*
 * Shows one session or meeting from the local database as a detail screen, in either a plain
 * detail layout or an agenda layout chosen by the isFromAgenda argument. The agenda layout adds a
 * star and register buttons for the personal agenda. onCreate reads the arguments, onCreateView
 * loads the session row and builds the layout once per rootView by appending action cells in a
 * fixed order, and onResume refreshes attendees, meeting confirmation buttons and subsession rows.
 * Agenda changes go either to a local myagenda table or to the server through loaders keyed by id;
 * their replies land in onLoadFinished, which redraws the star, labels and buttons. The fields
 * session, sessionId and isInAgenda are shared by nearly every method and are re-read or
 * overwritten along the way, so the columns of the session row depend on which query ran last, and
 * finishWithResult reports agenda changes to the host with result code 6989.
 */
package app.agenda;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import api.DataLoader;
import chat.ChatChannels;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.agenda.AgendaHelper;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaRequestHandler;
import com.melvovio.app.modules.agenda.AgendaRequestObject;
import com.melvovio.app.modules.agenda.AgendaTimes;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.ActionUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.ConfbagButton;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DocumentUtils;
import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.ImagePagerAdapter;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app.utils.LinkedObjectUtils;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.ReceiverUtils;
import com.melvovio.app.utils.FragmentRegistry;
import com.melvovio.app.utils.SessionRegistrationHelper;
import com.melvovio.app.utils.SessionRegistrationHelper.RegistrationType;
import com.melvovio.app.utils.SocialShare;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeZoneFormatter;
import com.melvovio.app.utils.LabelUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogUtils;
import com.melvovio.app.views.ExpandableHtmlDescriptionView;
import com.melvovio.app.views.SessionDialog;
import com.melvovio.app.views.StatusLabelView;
import com.melvovio.app79247924.R;
import database.Database;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import listeners.AdapterListener;
import listeners.PollsAdapter;
import loaders.AgendaRequestLoader;
import loaders.RatingsLoader;
import localization.LocalizedStrings;
import rating.RatingDialog;
import refresh.ListRefresher;
import related.RelatedItems;
import session.UserSession;
import viewmodels.SessionViewModel;

public class SessionDetailFragment extends BaseFragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AdapterListener {

    /**
     * The calendar cell that was last tapped. The permission callback for request 82 reads its
     * title to choose between adding and removing the calendar event, so a click must set it
     * before that result arrives.
     */
    Cell calendarCell;
    /**
     * Cell listing the meeting attendees. showAttendees empties the previous cell before adding a
     * new one, and onDestroyView drops the reference.
     */
    private Cell attendeesCell;
    /**
     * List container for subsession rows. onCreateView creates it only when the session has
     * subsessions, and onResume fills it only while it is non-null, so a session without children
     * shows no list.
     */
    private LinearLayout contentLayout;
    /**
     * Holds status labels such as full, closed, registered and registration required. The agenda
     * layout finds it in onCreateView, and bindSessionDetails looks it up again when it shows the
     * registration block. Loader results and local agenda changes rewrite its children.
     */
    private LinearLayout tagContainer;
    /**
     * Agenda-layout block with the add-to-agenda action. It is hidden when the agenda is locked or
     * when the registration buttons take its place.
     */
    LinearLayout actionContainer;
    private ImageView headerImage;
    /**
     * The register and unregister buttons that state changes act on. onCreateView sets them from
     * the agenda layout, and bindSessionDetails replaces them with the pair from whichever
     * registration container it shows, so showRegisteredState and showRegistrationRequiredState
     * change the visible pair.
     */
    private TextView registerButton;
    private TextView unregisterButton;
    /**
     * Progress bar of the agenda layout. It is null in the plain layout, which showLoadingState
     * and the 100034 loader branch check for.
     */
    private ProgressBar progressBar;

    /**
     * Id of the shown session, read from the "id" argument in onCreateView and, when that is
     * missing, from the saved state under the same key. Nearly every query on this screen filters
     * by it.
     */
    private volatile String sessionId;
    /**
     * Launcher label used in the link sent back with result 415 and given to the confbag button.
     * The agenda layout takes it from the label of flag 107, and the plain layout from the default
     * module's label for the session's event.
     */
    private volatile String launcherTitle;
    private String title;
    private String startTime;
    private String endTime;

    /**
     * Title font colour, set in bindSessionDetails. The plain layout uses it as the label text
     * colour and as the register button background, and uses the title background colour for the
     * button text.
     */
    private int labelTextColor;
    private int stateColor;

    /**
     * True for the agenda layout. It comes from the isFromAgenda argument but is forced to false
     * in onCreateView when the first loaded row is a meeting. Almost every builder below branches
     * on it to pick agenda cells or plain action cells.
     */
    private boolean agendaView;
    /**
     * Set in onCreate when flag 105 or 110 is on. It gates the poll list built in onCreateView and
     * the network refresh started in onResume.
     */
    private boolean pollsEnabled;

    /**
     * True when the session's registrationrequired column is "1" and agenda requests are enabled;
     * bindSessionDetails sets it. Agenda changes on the detail session then update the register
     * buttons and labels instead of the star.
     */
    private boolean registrationRequired;
    /**
     * From the isFromAgendaMeeting argument. When true, onCreateView skips the related items
     * block.
     */
    private boolean isFromAgendaMeeting;
    private boolean needsRefresh;
    /**
     * Read from questionsettings for default-role users only and stays false otherwise. Together
     * with the role it decides which question cell setupQuestionAction adds.
     */
    private boolean displayQuestions;

    /**
     * Confbag button for sessions that allow it. onResume reloads it so its state matches the
     * database after returning from other screens.
     */
    private ConfbagButton confbagButton;
    /**
     * Event-level rating and review switches from ratingsnreviewssettings, where "1" means
     * allowed. Both stay "" until the rating block in onCreateView reads them, so
     * promptSessionRating starts nothing before that.
     */
    private String allowSessionRatings = "";
    private String allowSessionReviews = "";
    /**
     * Progress dialog shown while an RSVP is sent. The request callback dismisses it on success
     * and on error.
     */
    private ProgressDialog loadingDialog;

    /**
     * The current session row. onCreateView, onCreateOptionsMenu, toggleAgenda,
     * loadExportedCalendarId and the loader results all reassign it. Sometimes it comes from the
     * agenda query, which adds columns such as ismyagenda, and sometimes from the plain sessions
     * table, so the columns present depend on the last assignment.
     */
    DataRow session;
    /**
     * The session chat conversation row. getOrCreateConversation keeps it once it is found or
     * created, while getConversation re-reads it on every call. The unread badge shows nothing
     * while it is null.
     */
    private DataRow chatSession;
    /**
     * Polls of this session for the current event, replaced whenever loadPolls runs.
     */
    private List<PollObject> pollObjects = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Adapter for the poll list. onStop releases it and sets it to null, and onResume builds a new
     * one on the same RecyclerView, so it is null between those two calls.
     */
    private PollsAdapter pollsAdapter;
    /**
     * From the isModuleAgenda argument. When true, onCreateView does not start the agenda load.
     */
    private boolean isModuleAgenda = false;

    /**
     * The inflated layout that all view lookups use. It survives onCreateView calls until
     * onDestroyView clears it, and the view handed to the framework is a ScrollView wrapped around
     * it.
     */
    View rootView;
    /**
     * Label colours: danger for the full state, warning for registration required and success for
     * registered. The state helpers and createSessionView labels follow the same scheme.
     */
    private int dangerColor = Color.rgb(231, 76, 60);
    private int warningColor = Color.rgb(243, 156, 18);
    private int successColor = Color.rgb(46, 204, 113);
    /**
     * Dismisses progressDialog and restarts the host activity with its own intent, so the screen
     * is rebuilt from the database after a registration change. The registration helper gets it as
     * its finish callback, and errorHandler runs it after the error dialog is closed.
     */
    private Handler finishHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            Activity activity = getActivity();
            if (activity != null) {
                Intent data = activity.getIntent();
                if (data != null) {
                    activity.finish();
                    startActivity(data);
                }
            }
            return true;
        }
    });
    /**
     * Shows the text stored under registrationErrorMessage in the message bundle in a dialog. OK
     * dismisses the dialog and sends to finishHandler, so the screen also reloads after a failed
     * registration. Returning false leaves the message not handled, so the Handler's own
     * handleMessage also runs.
     */
    private Handler errorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            SessionDialog.OnActionListener listener = new SessionDialog.OnActionListener() {
                @Override
                public void onAction(View v, SessionDialog dialog) {
                    dialog.dismiss();
                    finishHandler.sendEmptyMessage(0);
                }
            };
            String errorMessage = msg.getData().getString("registrationErrorMessage");
            DialogUtils.showDialog(getContext(), false, "", errorMessage, LocalizedStrings.getString("general_alert_button_ok"), listener);
            return false;
        }
    });

    /**
     * Registered in onCreate for the package name plus ACTION_UPDATE_LAUNCHER and unregistered in
     * onStop. Each broadcast re-reads the conversation row through getConversation. When the row
     * has an unreadcount column, the count goes to setUnreadCount, and the badge observer then
     * shows it.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getConversation();
            if (chatSession != null) {
                if (chatSession.has("unreadcount")) {
                    setUnreadCount(Integer.parseInt(chatSession.getOrDefault("unreadcount", "0")));
                }
            }
        }
    };
    //<editor-fold desc="// views">
    private ImageView agendaStar;
    //</editor-fold>

    private int queryIndex;
    /**
     * Conversation id for the session chat, taken from the session's sessionChatConversationId
     * column in onCreateView. If it is still null when a conversation is looked up, the host
     * intent's "id" extra is used.
     */
    private String chatConversationId;
    /**
     * Chat channel id from the session's pubnubchannelid column. It is stored on a newly created
     * conversation row and subscribed to through ChatChannels.
     */
    private String pubnubChannelId;
    /**
     * At most one ratings task runs at a time. startLoadTask cancels the previous task before
     * starting a new one, and onStop cancels the current one.
     */
    private RatingsLoadTask loadTask;
    private int lastRequestCode;
    private int selectedPosition;

    /**
     * Set once an agenda toggle runs or a child screen returns a refresh result. onBackPressed
     * then reports refresh=true to the host.
     */
    private boolean agendaChanged = false;
    private int labelBackgroundColor;
    /**
     * AgendaHelper's agenda query with its top-level filter replaced by an id match for this
     * session, so running it gives this session's agenda row with columns such as ismyagenda. If
     * the filter text is not found, the query is kept as the helper returned it.
     */
    private String agendaQuery;
    /**
     * Holds the unread chat count as LiveData. setUnreadCount writes it and bindUnreadBadge
     * observes it.
     */
    SessionViewModel viewModel;
    /**
     * "1" when the rating cell is shown, "2" when the review cell is shown, null when neither is
     * shown. onCreateView chooses it, and showRatingDialog and promptSessionRating use it.
     */
    private String ratingType;
    /**
     * Whether the session is in the personal agenda. The myagenda argument seeds it; the agenda
     * query's ismyagenda column, local adds and removes, and server replies later overwrite it. It
     * drives the star icon, the register state and whether toggleAgenda adds or removes.
     */
    private boolean isInAgenda;
    private int unreadCount;
    /**
     * First role from the registrant's comma-separated reg_roles, or Constants.ROLE_DEFAULT when
     * none is stored.
     */
    private String registrantRoles = Constants.ROLE_DEFAULT;

    /**
     * Loader ids of the agenda requests. onLoadFinished switches on them and handles remove and
     * add in one branch. The literal 100034 names the agenda refresh started from onCreateView.
     */
    private final static int REMOVE_FROM_MY_AGENDA_LOADER_ID = 100020;
    private final static int ADD_TO_MY_AGENDA_LOADER_ID = 100021;
    private final static int LOAD_MY_AGENDA_LOADER_ID = 100032;
    private int statusColor;
    private boolean initialized;
    /**
     * Colour of the full label that onLoadFinished shows when the server reports maximum capacity.
     */
    private int fullLabelColor = Color.rgb(231, 76, 60);

    /**
     * Sends the current user's answer to a meeting invitation. responseId is the id of the clicked
     * view, and only R.id.accept counts as acceptance, so any other id is sent as a decline. A
     * non-cancelable progress dialog stays up until the request callback dismisses it.
     */
    private void submitRsvp(final int responseId) {
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage(LocalizedStrings.getString("general_alert_message_loading"));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        DataLoader.respondToMeeting(getActivity(), new DataLoader.RequestCallback() {

            @Override
            public void onSuccess() {
                // On success the persprog row for this session and attendee gets "confirmed" or
                // "declined". showAttendees can then redraw the status icons from the database
                // straight away, without another server request.
                String meetingstatus;
                if (responseId == R.id.accept) {
                    meetingstatus = "confirmed";
                } else {
                    meetingstatus = "declined";
                }
                ContentValues values = new ContentValues();
                values.put("meetingstatus", meetingstatus);
                Database.update("persprog", values, "sessionid = " + sessionId + " AND attendeeid = " + UserSession.getAttendeeId(getContext()));

                showAttendees();
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                if (meetingstatus.equalsIgnoreCase("confirmed")) {
                    Analytics.instance.trackEvent("acceptmeeting", "session", sessionId);

                } else {
                    Analytics.instance.trackEvent("declinemeeting", "session", sessionId);

                }
                // Once the answer is stored, the accept and decline buttons are hidden. onResume
                // shows them again only while a persprog row for this attendee still reads
                // awaiting response.
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
            }

            @Override
            public void onError(String errorResponse) {
                // On error the dialog closes and the server text is shown. The accept and decline
                // buttons stay visible, so the answer can be sent again.
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                DialogUtils.showAlert(getActivity(), false, "", errorResponse);
            }

        }, sessionId, responseId == R.id.accept);
    }

    /**
     * Adds one question cell, but only when the session's allowQandA is exactly "1". agendaLayout picks
     * the agenda-style cell and icon over the plain one.
     */
    private void setupQuestionAction(boolean agendaLayout) {
        if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {
            // The registrant row is looked up with the current user's id. reg_roles is a
            // comma-separated list and only its first entry counts, e.g. "speaker,attendee"
            // becomes "speaker"; an empty value becomes the default role.
            DataRow userInfo = UserSession.getCurrentUser(getActivity());
            DataRow registrantInfo = Database.getRow("registrant", "id", userInfo.get("id"));
            registrantRoles = registrantInfo.getOrDefault("reg_roles", "");
            boolean privilegedRole = false;
            if (StringUtils.isEmpty(registrantRoles)) {
                registrantRoles = Constants.ROLE_DEFAULT;
            } else {
                String[] roles = registrantRoles.split(",");
                if (roles != null) {
                    registrantRoles = roles[0];
                }
            }

            // A speaker only keeps the speaker role for sessions they speak at
            if (registrantRoles.equalsIgnoreCase(Constants.ROLE_SPEAKER)) {
                String registrantId = UserSession.getRegistrantId(getActivity());
                // speaker_session links speakers to sessions and speakers.registrantid links a
                // speaker to a registrant. The join therefore finds a row only when this
                // registrant speaks at this session.
                List<DataRow> speakers = Database.rawQuery("SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id " +
                        "WHERE speaker_session.sessionid = " + session.get("id") + " AND speakers.registrantid= " + registrantId);

                if (speakers == null || speakers.isEmpty()) {
                    registrantRoles = Constants.ROLE_DEFAULT;
                }
            }

            // Question settings are kept per event. allowanonymous "1" is passed to the
            // ask-question screen as the anonymous extra; any other value, or a missing column,
            // gives false.
            final DataRow questionSettings = Database.getRow("questionsettings", "eventid", session.get("eventid"));
            String allowQuestionsAnonymously = questionSettings.getString("allowanonymous", "0");
            final boolean anonymousAllowed = allowQuestionsAnonymously.equalsIgnoreCase("1");

            // Only default-role users read displayquestions. Any other role, for example a speaker
            // of this session, is treated as privileged and always gets the questions list,
            // whatever displayquestions says.
            if (Constants.ROLE_DEFAULT.equals(registrantRoles)) {
                if (questionSettings.has("displayquestions")) {
                    displayQuestions = questionSettings.get("displayquestions").equalsIgnoreCase("1");
                }
            } else {
                privilegedRole = true;
            }
            // Default users with displayquestions off get a cell that opens the ask-question
            // screen, titled from the launcher whose moduletypeid is 102. Everyone else gets a
            // cell with the localized ask-question text that opens the session's questions list.
            if (!displayQuestions && !privilegedRole) {
                final DataRow askQuestionLauncher = Database.getRow("launchers", "moduletypeid", "102");
                View.OnClickListener askAnonymousQuestion = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.instance.trackEvent("askaquestion", "session", sessionId);
                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.get("eventid"));
                        intent.putExtra("anonymous", anonymousAllowed);

                        Navigator.open(getActivity(), intent, Navigator.ASK_QUESTION, session.get("name"));
                    }
                };

                View anchor;
                if (agendaLayout) {
                    anchor = ViewUtils.addAgendaCell(rootView, askQuestionLauncher.get("title"), askAnonymousQuestion,
                            ViewUtils.tintDrawable(getActivity(), R.drawable.icon_question_agenda, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    anchor = ViewUtils.addActionCell(rootView, askQuestionLauncher.get("title"), askAnonymousQuestion,
                            ViewUtils.tintDrawable(getActivity(), R.drawable.icon_question, LocalizedStrings.getColor("actionImageOverlayColor")));
                }

                // Both cell builders return the added cell, so the common cell background is
                // applied to whichever layout was used.
                anchor.setBackgroundDrawable(ViewUtils.cellBackground());
            } else {
                View.OnClickListener askQuestion = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.instance.trackEvent("askaquestion", "session", sessionId);
                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.get("eventid"));
                        intent.putExtra("sessionname", session.get("name"));
                        Navigator.open(getActivity(), intent, Navigator.QUESTIONS, session.get("name"));
                    }
                };

                String questionText = LocalizedStrings.getString(Constants.KEY_ASK_QUESTION);
                View anchor;
                if (agendaLayout) {
                    anchor =
                            ViewUtils.addAgendaCell(rootView, questionText, askQuestion,
                                    ViewUtils.tintDrawable(getActivity(), R.drawable.icon_question_agenda, LocalizedStrings.getColor("actionImageOverlayColor")));

                } else {
                    anchor =
                            ViewUtils.addActionCell(rootView, questionText, askQuestion,
                                    ViewUtils.tintDrawable(getActivity(), R.drawable.icon_question, LocalizedStrings.getColor("actionImageOverlayColor")));

                }
                anchor.setBackgroundDrawable(ViewUtils.cellBackground());
            }
        }
    }

    private void setupPollList() {
        // Polls are read synchronously from the local votingpolls table. The RecyclerView lays
        // them out horizontally, and the snap helper settles the list on one card after each
        // fling.
        pollObjects = loadPolls();

        recyclerView = new RecyclerView(getActivity());
        ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        recyclerView.setLayoutParams(params);
        params.setMargins(0, 0, 0, 12);
        recyclerView.setHasFixedSize(true);

        final PagerSnapHelper horizontalSnapHelper = new PagerSnapHelper();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // The list padding and the container margins are plain pixel values, while the divider
        // height and gap go through dpToPx.
        recyclerView.setPadding(8, 0, 8, 0);

        View dividerView = new View(getActivity());

        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1));
        dividerParams.setMargins(0, 0, 0, ViewUtils.dpToPx(2));
        dividerView.setLayoutParams(dividerParams);
        dividerView.setBackgroundColor(Color.parseColor("#f4f6f8"));

        // A new list container on rootView receives the divider and the poll list. The poll block
        // therefore appears wherever onCreateView calls this method: after the rating cell and
        // before the speakers.
        LinearLayout container = ViewUtils.addListContainer(rootView);
        LinearLayout.LayoutParams containerParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(12, 6, 12, 6);
        container.setLayoutParams(containerParams);

        container.addView(dividerView);
        container.addView(recyclerView);
        // The adapter gets this fragment as its AdapterListener and the literals "10" and true.
        // onResume builds one with the same arguments after onStop has released this one.
        pollsAdapter = new PollsAdapter(pollObjects, this, getActivity(), "10", true);
        horizontalSnapHelper.attachToRecyclerView(recyclerView);

        // Every scroll step calls onListScrolled on the adapter, so the adapter is told each time
        // the list moves, in either direction.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Stopped
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    layoutManager.findFirstCompletelyVisibleItemPosition();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Scroll right or Scroll left
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.findFirstCompletelyVisibleItemPosition();
                pollsAdapter.onListScrolled();
            }
        });

        recyclerView.setAdapter(pollsAdapter);
    }

    /**
     * Treats a stored flag string as on unless it is empty or "0", ignoring case. For example
     * "5512" is on, while "" and "0" are off. A null value throws inside the try and is also
     * reported as off, so the calendar cell then starts with the add action.
     */
    private boolean isEnabledFlag(String value) {
        try {

        if (value.isEmpty()) {
            return false;
        }

            return !value.equalsIgnoreCase("0");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //<editor-fold desc="// private methods">

    /**
     * Lists the attendees of a meeting session, each with an icon for its meeting status.
     */
    private void showAttendees() {

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final List<DataRow> attendees = queryAttendees(sessionId);

        // Nothing is drawn unless the row is a meeting, with meeting "1", and at least one
        // attendee is linked through persprog. For plain sessions the method leaves the view as it
        // is.
        if (session.getString("meeting", "0").equals("1") && attendees.size() > 0) {
            Drawable green = getContext().getResources().getDrawable(
                    R.drawable.meeting_accepted);
            // Each status icon gets 48 by 48 pixel bounds, which an ImageSpan needs to draw the
            // drawable inline in the text.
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
                String label = StringUtils.fullName(item.getString("firstname"), item.getString("name"));
                // The two leading spaces give the ImageSpan a character to replace at index 0 and
                // keep a gap between the icon and the name.
                SpannableString ss = new SpannableString("  " + label);
                // Status "confirmed" shows the accepted icon and "declined" the declined icon.
                // Anything else, including a missing status, shows the pending icon.
                ImageSpan image = item.getString("meetingstatus", "").equals("confirmed") ?
                        new ImageSpan(green, ImageSpan.ALIGN_BOTTOM) :
                        item.getString("meetingstatus", "").equals("declined") ?
                                new ImageSpan(red, ImageSpan.ALIGN_BOTTOM) :
                                new ImageSpan(orange, ImageSpan.ALIGN_BOTTOM);
                ss.setSpan(image, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // Names are joined with newlines into one spannable that keeps every icon span.
                // For example, three attendees give "  A\n  B\n  C" with an icon at the start of
                // each line.
                if (labelText.equals("")) {
                    labelText = ss;
                } else {
                    labelText = TextUtils.concat(labelText, "\n", ss);
                }

            }

            // onResume and a successful RSVP both call this method again, so the earlier cell's
            // children are removed before the new cell is added.
            if (attendeesCell != null)
                attendeesCell.removeAllViews();

            attendeesCell = ViewUtils.addActionCell(rootView, new SpannableString(labelText), new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    final Intent intent = new Intent();

                    // With one attendee, the tap opens that attendee's detail. With several, it
                    // opens the attendee list filtered by this session and its event.
                    if (attendees.size() == 1) {
                        intent.putExtra("id", attendees.get(0).getString("id"));
                        Navigator.startForResult(getHostActivity(), intent, Navigator.ATTENDEE_DETAIL, LocalizedStrings.getString("attendee_title_detail"));
                    } else {
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.getString("eventid"));
                        Navigator.startForResult(getHostActivity(), intent, Navigator.ATTENDEES, LocalizedStrings.getString("attendee_title_detail"));
                    }

                }

            }, ViewUtils.tintDrawable(getHostActivity(), R.drawable.icon_contact, LocalizedStrings.getColor("actionImageOverlayColor")));

            attendeesCell.setBackgroundDrawable(ViewUtils.cellBackground());
            attendeesCell.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reads the conversation row again on every call, unlike getOrCreateConversation, so the
     * receiver gets the unread count as it currently stands in the database. The id falls back to
     * the host intent's "id" extra when no id is known yet.
     */
    private DataRow getConversation() {
        if (chatConversationId == null) {
            chatConversationId = getHostActivity().getIntent().getStringExtra("id");
        }
        chatSession = Database.getRow("conversation", "id", chatConversationId);
        return chatSession;
    }

    /**
     * Returns each attendee linked to the session through persprog, with their meeting status,
     * ordered by firstname and then name.
     */
    private List<DataRow> queryAttendees(String id) {
        // single quotes are doubled so the id stays inside its SQL string literal
        String qry = String.format("SELECT attendees.*, persprog.meetingstatus FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid WHERE persprog.sessionid == '%1$s' ORDER BY firstname, name", String.valueOf(id).replace("'", "''"));
        return Database.rawQuery(qry);
    }

    private DataRow getOrCreateConversation() {
        // this method will create the conversation from the session data if necessary
        // prevent double querying database if we have already tried to fetch or create convo
        if (chatSession == null) {
            if (chatConversationId == null) {
                chatConversationId = getHostActivity().getIntent().getStringExtra("id");
            }

            // if chatSession is not found by id, create it from the session
            chatSession = Database.getRow("conversation", "id", chatConversationId);
            if (!chatSession.has("id")) {
                // create new conversation because we could not fetch one
                ContentValues values = new ContentValues();
                values.put("id", chatConversationId);
                values.put("pubnubchannelid", pubnubChannelId);
                values.put("eventid", session.getString("eventid"));
                values.put("name", session.getString("name"));
                values.put("is_session_conversation", true);

                Database.insert("conversation", values);
                // The row is read back after the insert, so chatSession has the same columns as a
                // row that was found directly.
                chatSession = Database.getRow("conversation", "id", chatConversationId);
            }
        }

        return chatSession;
    }

    /**
     * Re-reads the sessions row, which also replaces the session field, and returns its
     * exported_calendar_id, or "" when the column is missing. After a successful removal from the
     * calendar the column holds "0", which isEnabledFlag treats as not exported.
     */
    private String loadExportedCalendarId() {
        String id = "";
        DataRow loaded = session = Database.getRow("sessions", "id", sessionId);
        try {
            id = loaded.getString("exported_calendar_id", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    private List<PollObject> loadPolls() {
        List<PollObject> polls;
        // The session and event ids are passed as bound arguments, and only visible polls are
        // selected. The cursor is closed once PollObject has turned it into a list.
        Cursor c = Database.getDatabase().rawQuery("SELECT * FROM votingpolls WHERE sessionid = ? AND votingpolls.visible = 1 AND votingpolls.eventid == ?",
                new String[]{String.valueOf(sessionId), String.valueOf(EventState.getInstance().getEventId())});
        polls = new ArrayList<>();
        polls = new PollObject().fromCursor(c);
        c.close();
        return polls;
    }

    /**
     * Any running task is cancelled first. A cancelled AsyncTask never reaches onPostExecute, so
     * only the newest task writes the rating views.
     */
    private void startLoadTask(String type, String itemId) {

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new RatingsLoadTask(this, type);
        loadTask.execute(itemId);
    }

    /**
     * Hides the progress bar if there is one and always clears FLAG_NOT_TOUCHABLE, undoing
     * showLoadingState. Every path that called showLoadingState has to end here, directly or
     * through a dialog or a loader result, or the window keeps ignoring touches.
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
        // The plain sessions row is re-read, so date, times and isfull come from the sessions
        // table rather than from an earlier agenda query row.
        session = Database.getRow("sessions", "id", sessionId);
        showLoadingState();
        final String date = session.getString("date");
        final String startTime = session.getString("starttime");
        final String endTime = session.getString("endtime");
        final List<DataRow> conflictingSessions;
        final boolean isFull = session.getString("isfull").equalsIgnoreCase(
                "1");

        // With AgendaManager enabled, the agenda is kept in the local myagenda table. Otherwise
        // the server is used, which needs a connection and a logged-in user; without a connection
        // only a message is shown.
        if (AgendaManager.getInstance().isEnabled()) {
            if (AgendaManager.getInstance().isRestricted()) {
                hideProgress();
                Toast.makeText(getHostActivity(), LocalizedStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
            } else {
                // When adding: unless overrides are allowed, a time clash opens a dialog offering
                // to remove the clashing sessions and then add this one. A full session is refused
                // with a toast. Otherwise the row is written to myagenda.
                if (!isInAgenda) {
                    if (!AgendaManager.getInstance().isOverrideAllowed() && AgendaManager.getInstance().hasConflict(date, startTime, endTime)) {
                        conflictingSessions = AgendaManager.getInstance().getConflictingSessions(date, startTime, endTime);
                        // The early return leaves the progress shown, because the dialog's buttons
                        // hide it. It also skips the agendaChanged flag and the result at the end
                        // of the method.
                        showRemoveAgendaDialog(conflictingSessions, true, LocalizedStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                        return;
                    }

                    if (isFull) {
                        Toast.makeText(getHostActivity(), LocalizedStrings.getString("session_label_full"), Toast.LENGTH_LONG).show();
                        hideProgress();
                        return;
                    }

                    AgendaManager.getInstance().hasConflict(date, startTime, endTime);
                    addToAgendaLocally(session, false);
                } else {
                    // Removal always asks for confirmation first. The list holds only this
                    // session, and the confirm dialog decides whether the local table or the
                    // server is changed.
                    List<DataRow> sessions = new ArrayList<>();
                    sessions.add(session);
                    showConfirmDialog(sessions, true, LocalizedStrings.getString("agenda_remove_alert_message"), false, null);
                }
            }

        } else if (NetworkUtils.isOnline(getHostActivity())) {

            if (AgendaManager.getInstance().isRestricted()) {
                hideProgress();
                Toast.makeText(getHostActivity(), LocalizedStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();

            } else if (UserSession.getCurrentUser(getHostActivity()) == null || UserSession.getCurrentUser(getHostActivity()).get("id") == null) {
                showLoginPrompt();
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
                        return;
                    }

                    AgendaManager.getInstance().hasConflict(date, startTime, endTime);
                    // With a null parent, the request only adds this session. The reply in
                    // onLoadFinished redraws the star and labels.
                    requestAgendaUpdate(session, null);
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
        // Every branch that does not return early reaches this point: the restricted, login and
        // offline messages as well as open confirm dialogs. The host therefore receives
        // refresh=true even when a change is still waiting on a dialog.
        agendaChanged = true;
        finishWithResult(true);
    }

    /**
     * Opens the rating dialog, the review dialog or the results view for the row that
     * RatingsLoadTask loaded; the row arrives as the clicked view's tag and may be null. Event
     * switches come from ratingsnreviewssettings and per-session switches from the session row,
     * and each capability needs both to be "1".
     */
    private void showRatingDialog(DataRow deviceRating) {
        Analytics.instance.trackEvent("sessionrating", "session", session.getString("id"));
        DataRow ratingSettings = Database.getRow("ratingsnreviewssettings", "eventid", EventState.getInstance().getEventId());
        String showRatings = ratingSettings.getString("showratings", "0");
        String allowSessionRatings = ratingSettings.getString("allowsessionratings", "0");
        String allowSessionReview = ratingSettings.getString("allowsessionreviews", "0");
        String showReviews = ratingSettings.getString("showreviews", "0");
        String anonReviews = ratingSettings.getString("anonymous", "0");
        String enModerationPin = ratingSettings.getString("sessionmoderation", "0");
        // The value of flag 106 for the event is passed straight to the dialog.
        String enSWOT = FeatureFlags.getValue("106", EventState.getInstance().getEventId());

        boolean allowRating = session.getString("allowSessionRating", "0").equals("1");
        boolean allowReview = session.getString("allowsessionreview", "0").equals("1");
        // Results can be shown when the event shows either ratings or reviews.
        boolean showResult = showRatings.equals("1") || showReviews.equals("1");

        // For ratingType "1" the rating dialog opens only when this device has no id, no status and
        // no real rating yet.
        if ("1".equals(ratingType)) {
            // A null row is read as empty strings, so a missing result counts as not yet rated.
            String deviceId = deviceRating == null ? "" : deviceRating.getString("deviceid", "");
            String ownRating = deviceRating == null ? "" : deviceRating.getString("ownrating", "");
            String ratingStatus = deviceRating == null ? "" : deviceRating.getString("ratingstatus", "");

            if (StringUtils.isEmpty(deviceId) && StringUtils.isEmpty(ratingStatus)
                    && (StringUtils.isEmpty(ownRating) || "0.0".equals(ownRating) || "0".equals(ownRating))) {
                // The boolean arguments are the combined switches. For example, session
                // allowsessionreview "1" with event allowsessionreviews "1" and anonymous "0"
                // gives true for reviews and false for the anonymous-review argument.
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

        } else if ("2".equals(ratingType) && (deviceRating == null || !deviceRating.has("reviewid"))) {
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

        // Otherwise the results view opens when the event shows ratings or reviews; if it shows
        // neither, the "already rated" toast is the only feedback. For example, type "1" with
        // ownrating "4.0" skips the dialog, and showratings "1" then opens the results.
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
     * Asks before removing sessions from the agenda. useLocalAgenda selects either the myagenda
     * table or the server remove loader. agendaRemoved is true when the call comes from a
     * subsession row; each row is then flagged ismyagenda "0" and rebound through actionCallback,
     * which must be non-null in that case.
     */
    private void showConfirmDialog(final List<DataRow> sessions, final boolean useLocalAgenda, String message, final boolean agendaRemoved, SessionViewHolder actionCallback) {
        SessionDialog.OnActionListener onYesListener = new SessionDialog.OnActionListener() {
            @Override
            public void onAction(View view, SessionDialog dialog) {
                // For the detail session in the agenda layout with registration, the buttons
                // switch back to registration required before the removal completes.
                if (agendaView && registrationRequired && !agendaRemoved) {
                    showRegistrationRequiredState(registerButton, unregisterButton, tagContainer);
                }

                // The header star is reset only for the detail session. A subsession row is
                // redrawn by bindSession below.
                if (!agendaRemoved) {
                    agendaStar.setImageDrawable(ViewUtils.tintDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                }
                agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));

                for (DataRow session : sessions) {
                    if (useLocalAgenda) {
                        removeFromAgendaLocally(session, null);
                    } else {
                        removeFromAgenda(session);
                    }
                    if (agendaRemoved) {
                        session.values.put("ismyagenda", "0");
                        bindSession(actionCallback, session);
                    }
                }

                dialog.dismiss();
            }
        };
        SessionDialog.OnNegativeActionListener onNoListener = new SessionDialog.OnNegativeActionListener() {
            @Override
            public void onNegativeAction(View view, SessionDialog dialog) {
                // No closes the dialog and hides the progress that the caller started.
                if (dialog != null) {
                    dialog.dismiss();
                    hideProgress();
                }
            }
        };

        DialogUtils.showConfirmDialog(getHostActivity(), false, message, "", LocalizedStrings.getString("general_alert_button_yes"), LocalizedStrings.getString("general_alert_button_no"), onYesListener, onNoListener);
    }

    //</editor-fold>

    private void showRemoveAgendaDialog(final List<DataRow> rows, final boolean useLocalAgenda, final String dialogText, final DataRow sessionToAdd) {
        // Yes removes each clashing row and passes sessionToAdd along, so the new session is added
        // afterwards. Locally this goes through removeFromAgendaLocally. On the server, the
        // clashing session's id is sent on the add loader with sessionToAdd's id as the parent id,
        // and a reply that names a session to add triggers a follow-up request.
        SessionDialog.OnActionListener actionListener = new SessionDialog.OnActionListener() {
            @Override
            public void onAction(View view, SessionDialog dialog) {
                agendaStar.setImageDrawable(ViewUtils.tintDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
                for (DataRow row : rows) {
                    // Rows are flagged ismyagenda "0" in memory before the removal request is
                    // made.
                    row.values.put("ismyagenda", "0");

                    if (useLocalAgenda) {
                        removeFromAgendaLocally(row, sessionToAdd);
                    } else {
                        requestAgendaUpdate(row, sessionToAdd);
                    }

                    dialog.dismiss();
                }
            }
        };

        SessionDialog.OnNegativeActionListener negativeActionListener = new SessionDialog.OnNegativeActionListener() {
            @Override
            public void onNegativeAction(View view, SessionDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                    hideProgress();
                }
            }
        };

        DialogUtils.showConfirmDialog(getHostActivity(), false, dialogText, "", LocalizedStrings.getString("general_alert_button_yes"),
                LocalizedStrings.getString("general_alert_button_no"), actionListener, negativeActionListener);
    }

    /**
     * Starts the agenda request loader under the given id, which onCreateView passes as 100034,
     * for the current event and only when online. An existing loader is restarted so it gets the
     * new bundle, and forceLoad makes it run even without a content change.
     */
    private void loadAgendaItems(boolean showLoading, int method) {

        if (showLoading) {
            showLoadingState();
        }

        if (NetworkUtils.isOnline(getHostActivity())) {

            List<ParcelableNameValuePair> postData = new ArrayList<>();
            postData.add(new ParcelableNameValuePair("eventid", EventState.getInstance().getEventId()));

            AgendaRequestObject obj = new AgendaRequestObject(postData, false);
            AsyncInputOperations<AgendaRequestObject> operations = new AsyncInputOperations<>(method, obj);

            Bundle b = new Bundle();
            b.putParcelable("agendaRequestObject", operations);

            Loader loader = getHostActivity().getSupportLoaderManager().getLoader(method);
            if (loader != null) {
                getHostActivity().getSupportLoaderManager().restartLoader(method, b, this).forceLoad();
            } else {
                getHostActivity().getSupportLoaderManager().initLoader(method, b, this).forceLoad();
            }

        }
    }

    /**
     * Sets result code 6989 on the host activity and as the fragment result, carrying whether to
     * refresh and the current isInAgenda. For the activity result the last call wins, so
     * onBackPressed's call replaces earlier ones.
     */
    private void finishWithResult(boolean boolRefreshData) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("AGENDA_KEY_REFRESH_DATA", boolRefreshData);
        returnIntent.putExtra("AGENDA_KEY_STATUS", isInAgenda);
        getHostActivity().setResult(6989, returnIntent);

        setFragmentResult(6989, returnIntent);
    }

    /**
     * Fills the rating or review cell when RatingsLoadTask returns. Type "1" shows the star bar
     * with a summary line; type "2" shows one review row in the layout's style. itemData is the
     * loaded row, possibly null, and is stored as the view tag so onClick can pass it to
     * showRatingDialog.
     */
    private void updateRatingAndReviewViews(String type, DataRow itemData) {


        if ("1".equals(type)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);

            rootView.findViewById(R.id.view_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating).setOnClickListener(this);
            rootView.findViewById(R.id.view_rating).setTag(itemData);
            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));

            final RatingBar ratingBar = rootView.findViewById(R.id.rb_speaker);

            // Unfilled stars use the text colour at about half opacity: "#7F" followed by the RGB
            // part of the colour. For text colour 0xFF333333, toHexString gives "ff333333",
            // substring(2) gives "333333", and the result is "#7F333333".
            String dynamicColor = "#7F";

            //change rating bar colors according to textcolor
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            final int starsCount = stars.getNumberOfLayers();

            int textColor = LocalizedStrings.getColor("textcolor");
            String hexTextColor = Integer.toHexString(textColor);
            dynamicColor += hexTextColor.substring(2);

            int dynamicColorInt = Color.parseColor(dynamicColor);

            // Layer 2 of the bar's progress drawable is tinted with the action colour, layer 1 is
            // made transparent, and every other layer gets the faded text colour.
            for (int i = 0; i < starsCount; i++) {

                if (i == 2) {
                    int color = LocalizedStrings.getColor("actionImageOverlayColor");
                    final Drawable layerDrawable = stars.getDrawable(i);
                    layerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                } else if (i == 1) {
                    final Drawable layerDrawable = stars.getDrawable(i);
                    layerDrawable.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);

                } else {

                    final Drawable layerDrawable = stars.getDrawable(i);
                    layerDrawable.setColorFilter(dynamicColorInt, PorterDuff.Mode.SRC_ATOP);
                }
            }

            final TextView tv_rating_value = rootView.findViewById(R.id.tv_rating_value);
            tv_rating_value.setTextColor(textColor);

            final TextView tv_rating_description = rootView.findViewById(R.id.tv_rating_description);
            tv_rating_description.setTextColor(dynamicColorInt);

            rootView.findViewById(R.id.image_view_arrow).setVisibility(View.GONE);


            // Whether the event shows aggregate ratings; this defaults to shown when the column is
            // missing. When it is off, the bar and the value show only this device's own rating.
            boolean eventRatingsShown = Database.getRow("ratingsnreviewssettings", "eventid",
                    EventState.getInstance().getEventId()).getString("showratings", "1").equals("1");


            // An average of "", "0" or "0.0" counts as no ratings yet and resets the bar.
            String averageRating = itemData != null ? itemData.getString("averagerating", "0.0") : "";
            if (!StringUtils.isEmpty(averageRating) && !("0.0".equals(averageRating) || "0".equals(averageRating))) {


                String currentDeviceForSession = itemData != null ? itemData.getString("deviceid", "") : "";
                String ownRating = itemData != null ? itemData.getString("ownrating", "") : "";
                String numberOfRates = itemData != null ? itemData.getString("numberofrates", "") : "";

                String description = "";

                // An own rating gives "you rated" text, with the rating count when aggregates are
                // shown. No own rating and no device id give "not rated yet"; a device id without
                // an own rating gives only the count, or nothing when aggregates are hidden. For
                // example, numberofrates "12" and ownrating "4.0" with ratings shown fill the
                // first template with 12 and 4.0.
                if (!StringUtils.isEmpty(ownRating) && !("0.0".equals(ownRating) || "0".equals(ownRating))) {

                    if (eventRatingsShown) {

                        description = String.format(LocalizedStrings.getString("session_action_label_rate_you_rated_android"), numberOfRates, ownRating);
                    } else {

                        description = String.format(LocalizedStrings.getString("rating_label_you_rated_android"), ownRating);
                    }
                } else {

                    if (StringUtils.isEmpty(currentDeviceForSession)) {
                        if (eventRatingsShown) {

                            description = String.format(LocalizedStrings.getString("session_action_label_rate_not_rated_yet_android"), numberOfRates);
                        } else {


                            description = LocalizedStrings.getString("rating_lable_you_not_rated_yet");
                        }
                    } else {
                        if (eventRatingsShown) {

                            description = String.format(LocalizedStrings.getString("rating_label_ratings_android"), numberOfRates);
                        }
                    }
                }

                // A malformed average leaves 0.0 on the bar while the text still shows the raw
                // string.
                float averageRatingFloat = 0.0f;
                try {
                    averageRatingFloat = Float.valueOf(averageRating);
                } catch (NumberFormatException nfe) {
                }

                if (eventRatingsShown) {
                    ratingBar.setRating(averageRatingFloat);

                    tv_rating_value.setVisibility(View.VISIBLE);
                    tv_rating_value.setText(averageRating);

                } else {

                    // Own rating
                    averageRating = ownRating;
                    ratingBar.setRating(StringUtils.isEmpty(averageRating) ? 0 : Float.parseFloat(averageRating));
                    tv_rating_value.setVisibility(View.VISIBLE);
                    tv_rating_value.setText(averageRating);

                }
                tv_rating_description.setText(description);
            } else {

                // Reset rating bar
                ratingBar.setRating(0);
                if (eventRatingsShown) {

                    tv_rating_description.setText(LocalizedStrings.getString("session_label_no_rating_yet"));
                } else {

                    tv_rating_description.setText(LocalizedStrings.getString("rating_lable_you_not_rated_yet"));
                }
            }
        } else if ("2".equals(type)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));
            rootView.findViewById(R.id.view_rating).setVisibility(View.GONE);

            int reviewColor = LocalizedStrings.getColor("actionImageOverlayColor");

            View reviewRow = null, reviewEditIcon = null;
            TextView reviewLabel = null;

            // The agenda layout has its own review row, label and icon ids. The other row is
            // hidden, so exactly one review row is visible.
            if (agendaView) {
                rootView.findViewById(R.id.view_review).setVisibility(View.GONE);

                reviewRow = rootView.findViewById(R.id.view_review_agenda);
                reviewLabel = rootView.findViewById(R.id.tv_review_agenda);
                reviewEditIcon = rootView.findViewById(R.id.iv_edit_agenda);

                ((ImageView) reviewEditIcon).setImageDrawable(ViewUtils.tintDrawable(
                        getContext(),
                        R.drawable.icon_notes_agenda
                        , reviewColor));

            } else {
                rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);

                reviewRow = rootView.findViewById(R.id.view_review);
                reviewLabel = rootView.findViewById(R.id.tv_review);
                reviewEditIcon = rootView.findViewById(R.id.iv_edit);

                ((ImageView) reviewEditIcon).setImageDrawable(ViewUtils.tintDrawable(
                        getContext(),
                        R.drawable.icon_notes_nav
                        , reviewColor));
            }

            reviewRow.setVisibility(View.VISIBLE);
            reviewRow.setTag(itemData);
            // The row's click goes to onClick, which reads the tag set just above.
            reviewRow.setOnClickListener(this);

            reviewLabel.setTextColor(LocalizedStrings.getColor("textcolor"));
            reviewLabel.setText(LocalizedStrings.getString("rating_cell_label_review"));
        }
    }



    // Binds a session row to its holder: colours, time, location, speakers, agenda star,
    // registration label, track colours and the click handling for adding or removing the session.
    private void bindSession(final SessionViewHolder holder, final DataRow session) {

        holder.nameText.setText(session.get("name"));
        holder.agendaSessionLayout.setAlpha(1);
        // Rows with no premium value get a white background and the text colour. Premium rows get
        // the premium background, and only those with an extraline also get the premium text
        // colour and the premium icon variants.
        if(!(session.get("premium") != null)) {
            holder.premiumExtraLineText.setVisibility(View.GONE);
            holder.agendaSessionLayout.setBackgroundColor(
                    ContextCompat.getColor(getContext(), R.color.white));
            holder.nameText.setTextColor(LocalizedStrings.getColor("textcolor"));
            holder.premiumExtraLineText.setTextColor(LocalizedStrings.getColor("textcolor"));
            holder.dateAndTimeText.setTextColor(LocalizedStrings.getColor("textcolor"));
            holder.locationText.setTextColor(LocalizedStrings.getColor("textcolor"));
            holder.speakersText.setTextColor(LocalizedStrings.getColor("textcolor"));
            holder.speakerImage.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_inline_speaker2, LocalizedStrings.getColor("textcolor")));
            holder.locationImage.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_location_agenda2, LocalizedStrings.getColor("textcolor")));
        } else {
            holder.agendaSessionLayout.setBackgroundColor(LocalizedStrings.getColor("premiumCellBgColor"));
            if (session.get("extraline") != null) {
                holder.premiumExtraLineText.setVisibility(View.VISIBLE);
                holder.premiumExtraLineText.setText(session.get("extraline"));
                holder.nameText.setTextColor(LocalizedStrings.getColor("premiumCellTextColor"));
                holder.premiumExtraLineText.setTextColor(LocalizedStrings.getColor("premiumCellTextColor"));
                holder.dateAndTimeText.setTextColor(LocalizedStrings.getColor("premiumCellTextColor"));
                holder.locationText.setTextColor(LocalizedStrings.getColor("premiumCellTextColor"));
                holder.speakersText.setTextColor(LocalizedStrings.getColor("premiumCellTextColor"));
                holder.speakerImage.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_inline_speaker1, LocalizedStrings.getColor("premiumCellTextColor")));
                holder.locationImage.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_location_agenda1, LocalizedStrings.getColor("premiumCellTextColor")));
            } else {
                holder.premiumExtraLineText.setVisibility(View.GONE);
                holder.nameText.setTextColor(LocalizedStrings.getColor("textcolor"));
                holder.premiumExtraLineText.setTextColor(LocalizedStrings.getColor("textcolor"));
                holder.dateAndTimeText.setTextColor(LocalizedStrings.getColor("textcolor"));
                holder.locationText.setTextColor(LocalizedStrings.getColor("textcolor"));
                holder.speakersText.setTextColor(LocalizedStrings.getColor("textcolor"));
                holder.speakerImage.setImageDrawable(ViewUtils.tintDrawable(getContext(),R.drawable.icon_inline_speaker, LocalizedStrings.getColor("textcolor")));
                holder.locationImage.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_location_agenda, LocalizedStrings.getColor("textcolor")));
            }
        }

        // An "h" separator becomes a colon before formatting, e.g. "09h30" becomes "09:30", and
        // the range is joined with the event's time zone label.
        String startTime = session.get("starttime", "");
        String endTime = session.get("endtime", "");

        startTime = startTime.replace("h", ":");
        endTime = endTime.replace("h", ":");

        startTime = DateFormatter.formatTime(getContext(), startTime, "HH:mm");
        endTime = DateFormatter.formatTime(getContext(), endTime, "HH:mm");
        String timeString = StringUtils.formatRange(startTime, "-", endTime,
                TimeZoneFormatter.format(EventState.getInstance().getTimeZone()));
        holder.dateAndTimeText.setText(timeString);

        // Plain sessions show locationname and meetings show location. A missing column hides the
        // location row.
        if (session.get("meeting", "0").equals("0")) {
            if (session.has("locationname")) {
                holder.showLocation(session.get("locationname"));
            } else {
                holder.hideLocation();
            }
        }else {
            if (session.has("location")) {
                holder.showLocation(session.get("location"));
            } else {
                holder.hideLocation();
            }
        }

        if (session.get("speakernames")!=null) {
            holder.speakerLayout.setVisibility(View.VISIBLE);
            holder.speakersText.setText(session.get("speakernames"));
        } else {
            holder.speakerLayout.setVisibility(View.GONE);
        }

        // The star for plain sessions is filled with the premium text colour for premium rows in
        // the agenda and with the action colour for other rows in the agenda; otherwise it is the
        // empty grey star. Meetings have no star.
        if (session.get("meeting", "0").equals("0")) {
            if (session.get("premium") != null && (session.get("ismyagenda")).equalsIgnoreCase("1")) {
                holder.starImage.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_star_agenda_filled1, LocalizedStrings.getColor("premiumCellTextColor")));
                holder.starImage.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
            } else if (session.get("premium") != null && (session.get("ismyagenda")).equalsIgnoreCase("0")) {
                holder.starImage.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_star_agenda, ContextCompat.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
            } else if (session.get("premium") == null && (session.get("ismyagenda")).equalsIgnoreCase("1")) {
                holder.starImage.setImageDrawable(ViewUtils.tintDrawable(getContext(),R.drawable.icon_star_agenda_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                holder.starImage.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
            } else if (session.get("premium") == null && (session.get("ismyagenda")).equalsIgnoreCase("0")) {
                holder.starImage.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_star_agenda, ContextCompat.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
            } else {
                holder.starImage.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_star_agenda, ContextCompat.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
            }
        } else {
            holder.starImage.setVisibility(View.GONE);
        }

        // A read-only agenda hides the star. When registration is required and enabled, the star
        // gives way to a single status label, chosen in the order full, closed, registered,
        // registration required; both are hidden when the agenda is read-only.
        if (session.get("meeting", "0").equals("0")) {

            if (AgendaManager.getInstance().isReadOnly()) {
                holder.starImage.setVisibility(View.GONE);
            } else {
                holder.starImage.setVisibility(View.VISIBLE);
            }
            if (session.get("registrationrequired").equalsIgnoreCase("1") && AgendaManager.getInstance().isRegistrationEnabled()) {

                if (AgendaManager.getInstance().isReadOnly()){
                    holder.tagContainer.setVisibility(View.GONE);
                }else {

                    holder.tagContainer.setVisibility(View.VISIBLE);
                    boolean isFull = session.get("isfull").equalsIgnoreCase("1");
                    boolean isClosed = session.get("isclosed").equalsIgnoreCase("1");
                    boolean isMyAgenda = session.get("ismyagenda").equalsIgnoreCase("1");

                    StatusLabelView statusLabelView;

                    // The container is cleared first because each toggle rebinds the same row.
                    holder.tagContainer.removeAllViews();
                    if(isFull){
                        statusLabelView = new StatusLabelView(getContext(), holder.fullLabel, holder.fullLabelTextColor, holder.fullLabelColor);
                        holder.tagContainer.addView(statusLabelView);
                    }else if (isClosed){
                        statusLabelView = new StatusLabelView(getContext(), holder.closedLabel, holder.closedLabelTextColor, holder.closedLabelColor);
                        holder.tagContainer.addView(statusLabelView);
                    }else if (isMyAgenda){
                        statusLabelView = new StatusLabelView(getContext(), holder.registeredLabel, holder.registeredLabelTextColor, holder.registeredColor);
                        holder.tagContainer.addView(statusLabelView);
                    }else if (!isClosed && !isFull && !isMyAgenda){
                        statusLabelView = new StatusLabelView(getContext(), holder.registrationRequiredLabel,holder.registrationRequiredLabelTextColor, holder.registrationRequiredColor);
                        holder.tagContainer.addView(statusLabelView);
                    }else{
                        holder.tagContainer.setVisibility(View.GONE);
                    }

                    holder.starImage.setVisibility(View.GONE);
                }

            } else {
                holder.tagContainer.setVisibility(View.GONE);
            }
        }else{
            holder.tagContainer.setVisibility(View.GONE);
            holder.starImage.setVisibility(View.GONE);
        }

        // A tap opens the session's detail screen. Meetings open with isFromAgendaMeeting; other
        // sessions open as an agenda child with their ismyagenda value, which that screen's
        // onCreate reads into isInAgenda.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (session.get("meeting", "0").equals("1")) {
                    Intent in = new Intent();
                    in.putExtra("id", session.get("id"));
                    in.putExtra("isFromAgendaMeeting", true);
                    Navigator.openScreen(getContext(), in, Navigator.DETAIL, LocalizedStrings.getString("session_title_detail"), Navigator.Target.Activity, false);
                } else {
                    Intent in = new Intent();
                    in.putExtra("id", session.get("id"));
                    in.putExtra("isFromAgenda", true);
                    in.putExtra("isChildAgenda", true);
                    in.putExtra("myagenda", session.get("ismyagenda"));
                    Navigator.openScreen(getContext(), in, Navigator.DETAIL, LocalizedStrings.getString("session_title_detail"), Navigator.Target.Activity,true);

                }
            }
        });

        if(session.get("meeting", "0").equals("0")) {
            // myAgenda is captured at bind time. Each toggle updates ismyagenda and then rebinds
            // the row, so the next click sees the new value.
            final boolean myAgenda = (session.get("ismyagenda")).equalsIgnoreCase("1");
            holder.starImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showLoadingState();

                    String sessionDate = session.get("date");
                    String sessionStart = session.get("starttime");
                    String sessionEnd = session.get("endtime");

                    // Times are turned into the "h" form and normalised before the clash check.
                    // For example, "10:15" becomes "10h15", and split("h")[1] gives the minutes
                    // "15".
                    String startText = sessionStart.replace(":", "h");
                    String startMinutes = startText.split("h")[1];
                    String endText = sessionEnd.replace(":", "h");
                    String endMinutes = endText.split("h")[1];

                    String eventStart = AgendaTimes.normalizeTime(startText, startMinutes);
                    String eventEnd = AgendaTimes.normalizeTime(endText, endMinutes);

                    boolean isFull = session.get("isfull").equalsIgnoreCase("1");
                    // There are three paths here: local agenda, server agenda when online, and offline
                    // without login, where only a message is shown.
                    if(AgendaManager.getInstance().isEnabled()) {
                        boolean useLocalAgenda = true;
                        if (AgendaManager.getInstance().isReadOnly()) {

                            Snackbar.make(v, LocalizedStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                            hideProgress();
                        } else {
                            if (!myAgenda) {
                                // In this local path the clash check is skipped while
                                // AgendaManager reports offline. A full session is refused before
                                // anything is written.
                                if (!AgendaManager.getInstance().isOffline() && AgendaManager.getInstance().hasConflict(sessionDate, eventStart, eventEnd)) {
                                    List<DataRow> conflicts = AgendaManager.getInstance().getConflictingSessions(sessionDate, eventStart, eventEnd);
                                    showRemoveAgendaDialog(conflicts, useLocalAgenda, LocalizedStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                    return;
                                } else if(isFull){
                                    Snackbar.make(v, LocalizedStrings.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                    hideProgress();
                                    return;
                                }else {
                                    // The row is flagged in memory before it is stored, so the
                                    // rebind right after shows the filled star.
                                    session.values.put("ismyagenda", "1");
                                    addToAgendaLocally(session, false);
                                    bindSession(holder, session);
                                }
                            } else {
                                final List<DataRow> list = new ArrayList<>();
                                list.add(session);
                                showConfirmDialog(list, true, LocalizedStrings.getString("agenda_remove_alert_message"), true, holder);

                            }
                        }
                    } else if (NetworkUtils.isOnline(getContext())) {
                        boolean useLocalAgenda = false;
                        if (AgendaManager.getInstance().isReadOnly()) {

                            Snackbar.make(v, LocalizedStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                            hideProgress();
                        } else if(UserSession.getCurrentUser(getContext()) != null && UserSession.getCurrentUser(getContext()).get("id") != null){
                            if (!myAgenda) {
                                if (!AgendaManager.getInstance().isOffline() && AgendaManager.getInstance().hasConflict(sessionDate, eventStart, eventEnd)) {
                                    List<DataRow> conflicts = AgendaManager.getInstance().getConflictingSessions(sessionDate, eventStart, eventEnd);
                                    showRemoveAgendaDialog(conflicts, useLocalAgenda, LocalizedStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                    hideProgress();
                                    return;
                                }else if(isFull){
                                    Snackbar.make(v, LocalizedStrings.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                    hideProgress();
                                    return;
                                }else {
                                    // As in the local path, the flag is set before the server
                                    // replies, so the row shows the filled star while the request
                                    // runs.
                                    session.values.put("ismyagenda", "1");
                                    requestAgendaUpdate(session, null);
                                    bindSession(holder, session);
                                }
                            } else {
                                final List<DataRow> list = new ArrayList<>();
                                list.add(session);
                                showConfirmDialog(list, useLocalAgenda, LocalizedStrings.getString("agenda_remove_alert_message"), true, holder);
                            }
                        }else{
                            showLoginPrompt();
                            hideProgress();
                        }
                    } else {
                        Snackbar.make(v, LocalizedStrings.getString(Constants.LOGIN_REQUIRED_KEY), Snackbar.LENGTH_LONG).show();
                        hideProgress();
                    }
                    // Every click that does not return early, including the read-only, login and
                    // offline messages, marks the agenda as changed and reports refresh=true to
                    // the host.
                    agendaChanged = true;
                    finishWithResult(true);
                }
            });
        }

        // The text block is measured with unspecified size, so its natural height can be compared
        // with the height of the track circles below.
        holder.agendaSessionLayout.measure(0, 0);
        int firstHeight  = holder.agendaSessionLayout.getMeasuredHeight();

        // trackscolor is a comma-separated list of colour strings. Up to five circles are filled
        // in order: entries are trimmed, a blank entry uses black, circles past the count are
        // hidden, and entries past the fifth are ignored. For example, "#FF0000, ,#00FF00" shows
        // three circles, the first and third in their colours and the second black.
        String trackColor = session.get("trackscolor");
        String [] trackColors = null;
        if(trackColor != null) {
            trackColors = trackColor.split(",");
        }

        List<String> colorsList = new LinkedList<String>();
        if(trackColors != null && trackColors.length > 0) {
            colorsList = new LinkedList<String>(Arrays.asList(trackColors));
        }

        if (colorsList.size() > 0) {
            int defaultTrackColor = ContextCompat.getColor(getContext(), R.color.black);
            if(colorsList.size() >= 5)
            {
                holder.trackCircle1.setColor(StringUtils.isBlank(colorsList.get(0)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(0).trim()));
                holder.trackCircle2.setColor(StringUtils.isBlank(colorsList.get(1)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(1).trim()));
                holder.trackCircle3.setColor(StringUtils.isBlank(colorsList.get(2)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(2).trim()));
                holder.trackCircle4.setColor(StringUtils.isBlank(colorsList.get(3)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(3).trim()));
                holder.trackCircle5.setColor(StringUtils.isBlank(colorsList.get(4)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(4).trim()));

                holder.trackColor1Image.setVisibility(View.VISIBLE);
                holder.trackColor2Image.setVisibility(View.VISIBLE);
                holder.trackColor3Image.setVisibility(View.VISIBLE);
                holder.trackColor4Image.setVisibility(View.VISIBLE);
                holder.trackColor5Image.setVisibility(View.VISIBLE);
            }
            else
            {
                if(colorsList.size() == 4)
                {
                    holder.trackCircle1.setColor(StringUtils.isBlank(colorsList.get(0)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(0).trim()));
                    holder.trackCircle2.setColor(StringUtils.isBlank(colorsList.get(1)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(1).trim()));
                    holder.trackCircle3.setColor(StringUtils.isBlank(colorsList.get(2)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(2).trim()));
                    holder.trackCircle4.setColor(StringUtils.isBlank(colorsList.get(3)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(3).trim()));

                    holder.trackColor1Image.setVisibility(View.VISIBLE);
                    holder.trackColor2Image.setVisibility(View.VISIBLE);
                    holder.trackColor3Image.setVisibility(View.VISIBLE);
                    holder.trackColor4Image.setVisibility(View.VISIBLE);
                    holder.trackColor5Image.setVisibility(View.GONE);
                }
                else if(colorsList.size() == 3)
                {
                    holder.trackCircle1.setColor(StringUtils.isBlank(colorsList.get(0)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(0).trim()));
                    holder.trackCircle2.setColor(StringUtils.isBlank(colorsList.get(1)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(1).trim()));
                    holder.trackCircle3.setColor(StringUtils.isBlank(colorsList.get(2)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(2).trim()));

                    holder.trackColor1Image.setVisibility(View.VISIBLE);
                    holder.trackColor2Image.setVisibility(View.VISIBLE);
                    holder.trackColor3Image.setVisibility(View.VISIBLE);
                    holder.trackColor4Image.setVisibility(View.GONE);
                    holder.trackColor5Image.setVisibility(View.GONE);
                }
                else if (colorsList.size() == 2)
                {
                    holder.trackCircle1.setColor(StringUtils.isBlank(colorsList.get(0)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(0).trim()));
                    holder.trackCircle2.setColor(StringUtils.isBlank(colorsList.get(1)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(1).trim()));

                    holder.trackColor1Image.setVisibility(View.VISIBLE);
                    holder.trackColor2Image.setVisibility(View.VISIBLE);
                    holder.trackColor3Image.setVisibility(View.GONE);
                    holder.trackColor4Image.setVisibility(View.GONE);
                    holder.trackColor5Image.setVisibility(View.GONE);
                }
                else if (colorsList.size() == 1)
                {
                    holder.trackCircle1.setColor(StringUtils.isBlank(colorsList.get(0)) == true ? defaultTrackColor : Color.parseColor(colorsList.get(0).trim()));

                    holder.trackColor1Image.setVisibility(View.VISIBLE);
                    holder.trackColor2Image.setVisibility(View.GONE);
                    holder.trackColor3Image.setVisibility(View.GONE);
                    holder.trackColor4Image.setVisibility(View.GONE);
                    holder.trackColor5Image.setVisibility(View.GONE);
                }
                else
                {
                    holder.trackCircle1.setColor(ContextCompat.getColor(getContext(), R.color.grey));

                    holder.trackColor1Image.setVisibility(View.VISIBLE);
                    holder.trackColor2Image.setVisibility(View.GONE);
                    holder.trackColor3Image.setVisibility(View.GONE);
                    holder.trackColor4Image.setVisibility(View.GONE);

                }
            }
        } else {
            // Without track colours, one grey circle is shown.
            holder.trackCircle1.setColor(ContextCompat.getColor(getContext(), R.color.grey));
            holder.trackColor1Image.setVisibility(View.VISIBLE);
            holder.trackColor2Image.setVisibility(View.GONE);
            holder.trackColor3Image.setVisibility(View.GONE);
            holder.trackColor4Image.setVisibility(View.GONE);
            holder.trackColor5Image.setVisibility(View.GONE);

        }
        ((GradientDrawable)((LayerDrawable) holder.trackColor1Image.getDrawable()).findDrawableByLayerId(R.id.track_border_circle)).setColor(ContextCompat.getColor(getContext(), R.color.white));

        holder.circleLayout.measure(0, 0);
        int secondHeight = holder.circleLayout.getMeasuredHeight();

        // The row takes the taller of the two measured heights plus 45, and the side line takes it
        // plus 30. For example, text at 120 px and circles at 90 px give a 165 px row and a 150 px
        // line.
        int finalHeight = firstHeight > secondHeight ? firstHeight : secondHeight;

        ViewGroup.LayoutParams params = holder.agendaSessionLayout.getLayoutParams();
        params.height = finalHeight + 45;
        params = holder.sideLine.getLayoutParams();
        params.height = finalHeight + 30; //Aligning Sideline properly
        holder.sideLine.setBackground(ViewUtils.createBackground(1724697804));
        holder.sideLine.requestLayout();

        // Meetings replace the circles with a meeting icon, and the side line is sized from the
        // taller of the text and the icon.
        if(session.get("meeting", "0").equals("1")) {
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(ViewUtils.tintDrawable(getContext(), R.drawable.icon_timeline_meeting, LocalizedStrings.getColor("actionImageOverlayColor")));
            holder.circleLayout.setVisibility(View.GONE);

            holder.meetingImage.measure(0, 0);
            int meetingHeight = holder.meetingImage.getMeasuredHeight();
            meetingHeight = firstHeight > meetingHeight ? firstHeight : meetingHeight;

            params = holder.sideLine.getLayoutParams();
            params.height = meetingHeight + 30; //Aligning Sideline properly
            holder.sideLine.requestLayout();

        }else{
            holder.meetingImage.setVisibility(View.GONE);
            holder.circleLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Chat is available only when flag 101 is on and the session's event has a messagingsettings
     * row with enablechat '1'.
     */
    private boolean isChatEnabled() {
        return FeatureFlags.isEnabled("101") &&
                Database.count("messagingsettings", "enablechat = '1' AND eventid", session.getString("eventid")) > 0;
    }

    /**
     * Shows the register button, hides unregister, and puts a registration-required label in the
     * container. The container is emptied first, so getChildAt(0) returns null and a new
     * warning-coloured label is added.
     */
    private void showRegistrationRequiredState(final TextView registerBtn, final TextView unregisterBtn, final LinearLayout container) {
        registerBtn.setVisibility(View.VISIBLE);
        unregisterBtn.setVisibility(View.GONE);
        container.removeAllViews();

        TextView label = (TextView) container.getChildAt(0);
        if (label == null) {
            container.addView(new StatusLabelView(getHostActivity(), LocalizedStrings.getString("session_label_registrationrequired"), warningColor, warningColor, true));
        } else if (LocalizedStrings.getString("session_label_registered").equalsIgnoreCase(label.getText().toString())) {
            label.setText(LocalizedStrings.getString("session_label_registrationrequired"));
        } else {
            if (LocalizedStrings.getString("session_label_registrationrequired").equalsIgnoreCase(label.getText().toString())) {
                return;
            }

            container.addView(new StatusLabelView(getHostActivity(), LocalizedStrings.getString("session_label_registrationrequired"), warningColor, warningColor, true));
        }
    }

    /**
     * Shows the unregister button and rebuilds the labels. For a full session the danger-coloured
     * full label is added first, so child 0 is that label; its text matches neither comparison,
     * and the registered label is appended after it. Otherwise child 0 is null and only the
     * success-coloured registered label is added.
     */
    private void showRegisteredState(final TextView registerBtn, final TextView unregisterBtn, final LinearLayout container, final boolean isFull) {
        registerBtn.setVisibility(View.GONE);
        unregisterBtn.setVisibility(View.VISIBLE);

        container.removeAllViews();
        if (isFull) {
            container.addView(new StatusLabelView(getHostActivity(), LocalizedStrings.getString("session_label_full"), dangerColor, dangerColor, true));
        }

        TextView label = (TextView) container.getChildAt(0);
        if (label == null) {
            container.addView(new StatusLabelView(getHostActivity(), LocalizedStrings.getString("session_label_registered"), successColor, successColor, true));
        } else if (label.getText().toString().equalsIgnoreCase(LocalizedStrings.getString("session_label_registrationrequired"))) {
            label.setText(LocalizedStrings.getString("session_label_registered"));
        } else {
            if (label.getText().toString().equalsIgnoreCase(LocalizedStrings.getString("session_label_registered"))) {
                return;
            }

            container.addView(new StatusLabelView(getHostActivity(), LocalizedStrings.getString("session_label_registered"), successColor, successColor, true));
        }
    }

    /**
     * Counterpart of hideProgress. Without a progress bar, as in the plain layout, the flag is
     * cleared instead, so the window is never untouchable without a visible spinner.
     */
    private void showLoadingState() {
        // Block touches on the window while the progress bar is shown
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            getHostActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Fills the registration block, the photo pager, the date and time, and the header.
     * onCreateView calls it, and the 100034 loader result calls it again, so it finds its views by
     * id each time. photos collects the image urls for the pager.
     */
    private void bindSessionDetails(List<String> photos) {
        final SessionRegistrationHelper registrationHelper = new SessionRegistrationHelper(getHostActivity(), rootView, RegistrationType.session, sessionId, session.getString("eventid"));

        // Registration counts only when the session's registrationrequired is "1" and agenda
        // requests are enabled.
        registrationRequired = session.getString("registrationrequired", "").equals("1") && AgendaRequestHandler.isAgendaEnabled();
        // Equivalent to registrationRequired && (canRegister || agendaView). The agenda layout shows the
        // block even when the helper reports that registration is not possible.
        if ((registrationHelper.canRegister() && registrationRequired) || (agendaView && registrationRequired)) {
            final Context context = getContext();

            RelativeLayout container;
            // The agenda layout uses session_registration_container and the plain layout the _prev
            // container. The container that is not used is hidden.
            if (agendaView) {
                container = rootView.findViewById(R.id.session_registration_container);

                rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
            } else {
                container = rootView.findViewById(R.id.session_registration_container_prev);
                rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
            }
            container.setVisibility(View.VISIBLE);
            tagContainer = rootView.findViewById(R.id.tag_container);

            final Button registerBtn;
            if (agendaView) {
                registerBtn = rootView.findViewById(R.id.session_register_button);
            } else {
                registerBtn = rootView.findViewById(R.id.session_register_button_prev);
            }

            final Button unregisterBtn;
            if (agendaView) {
                unregisterBtn = rootView.findViewById(R.id.session_unregister_button);
            } else {
                unregisterBtn = rootView.findViewById(R.id.session_unregister_button_prev);
            }

            // The visible pair is stored, so later state changes from loaders and local agenda
            // changes act on the buttons the user sees.
            registerButton = registerBtn;
            unregisterButton = unregisterBtn;

            if (agendaView) {
                container.setGravity(Gravity.CENTER_HORIZONTAL);
                tagContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            labelTextColor = LocalizedStrings.getColor("titleFontColor");
            labelBackgroundColor = LocalizedStrings.getColor("titleBackgroundColor");

            // Agenda buttons are coloured through their GradientDrawable backgrounds with the
            // button colours. Plain buttons use the title colours swapped.
            if (agendaView) {
                GradientDrawable registerDrawable = (GradientDrawable) registerBtn.getBackground();
                GradientDrawable unregisterDrawable = (GradientDrawable) unregisterBtn.getBackground();

                registerBtn.setTextColor(LocalizedStrings.getColor("textcolorButtons"));
                registerDrawable.setColor(LocalizedStrings.getColor("buttonBackgroundColor"));

                unregisterBtn.setTextColor(LocalizedStrings.getColor("textcolorButtons"));
                unregisterDrawable.setColor(LocalizedStrings.getColor("buttonBackgroundColor"));

                registerBtn.setTypeface(null, Typeface.BOLD);
                unregisterBtn.setTypeface(null, Typeface.BOLD);
            } else {
                registerBtn.setTextColor(labelBackgroundColor);
                unregisterBtn.setTextColor(labelBackgroundColor);

                registerBtn.setBackgroundColor(labelTextColor);
                unregisterBtn.setBackgroundColor(labelTextColor);
            }

            // alreadyAdded counts any persprog row for this session and decides the plain layout's
            // state. The agenda layout uses isInAgenda instead.
            final boolean alreadyAdded = Database.count("persprog", "sessionid", sessionId) > 0;
            final boolean isClosed = session.getString("isclosed", "").equals("1");
            final boolean isFull = session.getString("isfull", "").equals("1");

            registerBtn.setText(LocalizedStrings.getString("session_action_register"));
            unregisterBtn.setText(LocalizedStrings.getString("session_action_unregister"));

            // In the agenda layout both buttons call toggleAgenda, which adds or removes depending
            // on isInAgenda. In the plain layout, when online, they go through the registration
            // helper, which is given finishHandler and errorHandler.
            registerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (agendaView) {
                        toggleAgenda();
                    } else {
                        if (NetworkUtils.isOnline(getContext())) {
                            progressDialog.show();
                            registrationHelper.register(registerBtn, finishHandler, errorHandler, progressDialog);
                        } else {
                            Toast.makeText(getContext(), LocalizedStrings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            unregisterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (agendaView) {
                        toggleAgenda();
                    } else {
                        if (NetworkUtils.isOnline(getContext())) {
                            progressDialog.show();
                            registrationHelper.unregister(unregisterBtn, finishHandler, errorHandler, progressDialog);
                        } else {
                            Toast.makeText(getContext(), LocalizedStrings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // In the agenda layout the star and the add block give way to the buttons. A session
            // in the agenda gets the registered state, plus the full label when full. A session
            // not in the agenda that is full or closed gets no register button; otherwise it gets
            // registration required. A locked agenda then hides buttons and labels.
            if (agendaView) {
                agendaStar.setVisibility(View.GONE);
                actionContainer.setVisibility(View.GONE);

                // Clearing first keeps the second run from the loader result from stacking labels.
                tagContainer.removeAllViews();
                if (isFull) {
                    tagContainer.addView(new StatusLabelView(context, LocalizedStrings.getString("session_label_full"), dangerColor, dangerColor, true));
                }

                if (isInAgenda) {
                    showRegisteredState(registerBtn, unregisterBtn, tagContainer, isFull);
                } else {
                    if (isFull && isClosed) {
                        unregisterBtn.setVisibility(View.GONE);
                        registerBtn.setVisibility(View.GONE);
                    }
                    if (isFull || isClosed) {
                        if (isFull) {
                            if (isInAgenda) {
                                unregisterBtn.setVisibility(View.VISIBLE);
                            } else {
                                unregisterBtn.setVisibility(View.GONE);
                            }
                        }
                        registerBtn.setVisibility(View.GONE);
                    } else {
                        showRegistrationRequiredState(registerBtn, unregisterBtn, tagContainer);
                    }
                }

                if (AgendaManager.getInstance().isLocked()) {
                    unregisterBtn.setVisibility(View.GONE);
                    registerBtn.setVisibility(View.GONE);
                    tagContainer.setVisibility(View.GONE);
                }
            } else {
                // Plain-layout labels use the title colours and are appended in the order full,
                // closed, then registered or registration required. For example, a full session
                // that has a persprog row shows full and registered, with only unregister visible.
                if (isFull) {
                    tagContainer.addView(new StatusLabelView(context, LocalizedStrings.getString("session_label_full"), labelTextColor, labelBackgroundColor));
                }
                if (isClosed) {
                    tagContainer.addView(new StatusLabelView(context, LocalizedStrings.getString("session_label_closed"), labelTextColor, labelBackgroundColor));
                }

                if (alreadyAdded) {
                    registerBtn.setVisibility(View.GONE);
                    unregisterBtn.setVisibility(View.VISIBLE);
                    tagContainer.addView(new StatusLabelView(context, LocalizedStrings.getString("session_label_registered"), labelTextColor, labelBackgroundColor));
                } else {
                    if (isFull || isClosed) {
                        registerBtn.setVisibility(View.GONE);
                        unregisterBtn.setVisibility(View.GONE);
                    } else {
                        registerBtn.setVisibility(View.VISIBLE);
                        unregisterBtn.setVisibility(View.GONE);
                        tagContainer.addView(new StatusLabelView(context, LocalizedStrings.getString("session_label_registrationrequired"), labelTextColor, labelBackgroundColor));
                    }
                }
            }
        } else {
            rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
        }

        final ViewPager pager = rootView.findViewById(R.id.viewerpager);
        // In the plain layout, the session image and every metavalues image row for the session
        // feed the pager. The agenda layout hides the pager and loads its image in onCreateView
        // instead.
        if (session.has("imageurl") && !agendaView) {
            photos.add(session.getString("imageurl"));

            // Escape quotes so the id cannot break out of the SQL literal
            String escapedSessionId = String.valueOf(sessionId).replace("'", "''");
            for (DataRow image : Database.rawQuery("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == '" + escapedSessionId + "'")) {
                photos.add(image.getString("value"));
            }

            if (!agendaView) {
                FragmentActivity activity = getHostActivity();
                pager.setAdapter(new ImagePagerAdapter(activity, photos, (LinearLayout) rootView.findViewById(R.id.pager), ImageView.ScaleType.FIT_CENTER));
            }
        }

        if (photos.size() == 0 || agendaView) {
            pager.setVisibility(View.GONE);
        }

        // The date is stored as dd/MM/yyyy, and an all-zero date means none. An unparseable date
        // falls back to the current date.
        if (session.has("date") && !session.getString("date", "00/00/0000").equals("00/00/0000")) {
            Date date;

            try {
                date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(session.getString("date"));
            } catch (ParseException e) {
                date = new Date();
                e.printStackTrace();
            }

            ViewUtils.setText(R.id.date, DateFormatter.formatDate(getHostActivity(), date), rootView);
        }

        // Date and time are hidden when startdate or enddate equals the fixed placeholder
        // timestamp, or when the date is missing. Otherwise the time reads like "09:30 - 10:15"
        // followed by the time zone label.
        if (session.getString("startdate", "").equals("1970-01-01 01:00:00") || session.getString("enddate", "").equals("1970-01-01 01:00:00") || session.getString("date", "00/00/0000").equals("00/00/0000")) {
            ViewUtils.hide(R.id.time, rootView);
            ViewUtils.hide(R.id.date, rootView);
        } else {
            ViewUtils.setText(R.id.time, DateFormatter.formatTime(getHostActivity(), session.getString("starttime", "").replace("h", ":"), "HH:mm") + " - " + DateFormatter.formatTime(getHostActivity(), session.getString("endtime", "").replace("h", ":"), "HH:mm") + " " + TimeZoneFormatter.format(EventState.getInstance().getTimeZone()), rootView);
        }

        final LinearLayout header = rootView.findViewById(R.id.header);

        // Agenda header: white background and a centred name. The date is aligned to the end and
        // the time to the start, so the two meet in the middle. The star is drawn from isInAgenda,
        // and taps on it go to onClick.
        if (agendaView) {
            TextView name = rootView.findViewById(R.id.name);
            name.setTextColor(LocalizedStrings.getColor("textcolor"));

            TextView date = rootView.findViewById(R.id.date);
            date.setTextColor(LocalizedStrings.getColor("textcolor"));
            TextView time = rootView.findViewById(R.id.time);
            time.setTextColor(LocalizedStrings.getColor("textcolor"));

            header.setBackgroundColor(ContextCompat.getColor(getHostActivity(), R.color.white));

            name.setTextSize(18);
            name.setGravity(Gravity.CENTER);

            date.setPadding(0, 0, 16, 0);
            time.setPadding(16, 0, 0, 0);

            date.setGravity(Gravity.END);
            time.setGravity(Gravity.START);

            date.setTextSize(13);
            time.setTextSize(13);

            if (isInAgenda) {
                agendaStar.setImageDrawable(ViewUtils.tintDrawable(getHostActivity(), R.drawable.ic_star_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                agendaStar.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
            } else {
                agendaStar.setImageDrawable(ViewUtils.tintDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
            }
            agendaStar.setOnClickListener(this);
        } else {
            ((TextView) rootView.findViewById(R.id.name)).setTextColor(LocalizedStrings.getColor("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.date)).setTextColor(LocalizedStrings.getColor("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.time)).setTextColor(LocalizedStrings.getColor("titleFontColor"));
            header.setBackgroundColor(LocalizedStrings.getColor("titleBackgroundColor"));
        }
    }

    // Starts the rating/review task only when both the session and the event allow it.
    private void promptSessionRating(String sessionID) {

        // Uses the event switches that onCreateView stored. A reload of the current ratingType
        // starts when either the rating pair or the review pair is allowed.
        boolean sessionRating = session.has("allowSessionRating") && session.get("allowSessionRating").equals("1");
        boolean sessionReview = session.has("allowsessionreview") && session.get("allowsessionreview").equals("1");
        if ((sessionRating && allowSessionRatings.equals("1")) || (sessionReview && allowSessionReviews.equals("1"))) {
            startLoadTask(ratingType,sessionID);
        }

    }

    /**
     * Re-reads the visible polls and hands them to the existing adapter.
     */
    public void updatePolls() {
        // Without the polls adapter, the polls are not reloaded.
        if (pollsAdapter != null) {
            pollObjects = loadPolls();
            pollsAdapter.setPolls(pollObjects);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 415 without data forwards 415 to the host, with the eventid and a link built from
        // launcherTitle and sessionId, e.g. "/launcherId:Agenda/detailId:42", and then closes the
        // host. With data, nothing is forwarded.
        if (resultCode == 415) {
            if (data == null) {
                data = new Intent();
                data.putExtra("eventid",
                        session.get("eventid"));
                data.putExtra("linktomodule",
                        ("/launcherId:" + launcherTitle) + ("/detailId:" + sessionId));
                getActivity().setResult(415, data);
                getActivity().finish();
            }

        } else if (Activity.RESULT_OK == resultCode) {
            // RESULT_OK counts only with KEY_TYPE "2", which reloads the rating cell. Other
            // results return without calling super.
            if (data == null) {
                return;
            }

            String key = data.getStringExtra("KEY_TYPE");
            if (StringUtils.isEmpty(key) || !"2".equals(key)) {
                return;
            }

            promptSessionRating(sessionId);

        } else if (6989 == resultCode) {

            // A child detail screen's 6989 result carrying the refresh extra marks the agenda as
            // changed and passes refresh=true on to the host.
            if (data == null || !data.hasExtra("AGENDA_KEY_REFRESH_DATA")) {
                return;
            }
            agendaChanged = true;
            finishWithResult(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Polls show when flag 105 or flag 110 is on.
        pollsEnabled = FeatureFlags.isEnabled("105") || FeatureFlags.isEnabled("110");

        // The arguments bundle must be present. Each key is optional, and a missing key leaves its
        // field at false.
        Bundle arguments = getArguments();
        if (arguments.containsKey("isFromAgenda")) {
            agendaView = arguments.getBoolean("isFromAgenda");
        }
        if (arguments.containsKey("isFromAgendaMeeting")) {
            isFromAgendaMeeting = arguments.getBoolean("isFromAgendaMeeting");
        }
        if (arguments.containsKey("isModuleAgenda")) {
            isModuleAgenda = arguments.getBoolean("isModuleAgenda");
        }
        // myagenda "1" or "0" seeds isInAgenda. Any other value leaves it false until the agenda
        // query runs.
        if (arguments.containsKey("myagenda")) {
            String agenda = getArguments().getString("myagenda");
            if (agenda != null) {
                if (agenda.equalsIgnoreCase("1"))
                    isInAgenda = true;
                else if (agenda.equalsIgnoreCase("0")) {
                    isInAgenda = false;
                }
            }
        }

        if (arguments.containsKey("isChildAgenda")) {
            getArguments().getBoolean("isChildAgenda");
        }

        setHasOptionsMenu(true);
        // The receiver listens for the package name followed by "ACTION_UPDATE_LAUNCHER".
        // setHasOptionsMenu above lets onCreateOptionsMenu add the share and notes items.
        LauncherUtils.registerActionReceiver(getContext(),getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER" , unreadReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The session is re-read so the menu matches the current data. The agenda layout reads it
        // from agendaQuery and also refreshes isInAgenda; otherwise it comes from the sessions
        // table.
        if (agendaView){
            if (!StringUtils.isEmpty(sessionId) && !StringUtils.isEmpty(agendaQuery)){
                List<DataRow> agenda = Database.rawQuery(agendaQuery);
                if (agenda.size()>0) {
                    session = agenda.get(0);
                    if(session.get("ismyagenda") != null)
                    {
                        if (session.get("ismyagenda").equalsIgnoreCase("0"))
                            isInAgenda = false;
                        else if (session.get("ismyagenda").equalsIgnoreCase("1"))
                            isInAgenda = true;
                    }

                }
            }
        } else {
            session = Database.getRow("sessions", "id", sessionId);
        }

        // Share (item 498) appears for non-meetings when flag 10 or 107 matches the session's
        // event. Notes (item 5344) appear when flag 107 is on in the agenda layout or flag 10 in
        // the plain one.
        if ((FeatureFlags.matchesEvent("10", session.get("eventid")) ||
                FeatureFlags.matchesEvent("107", session.get("eventid")))
                && session.getOrDefault("meeting", "0").equals("0")) {

            MenuItem item = menu.add(0, 498,0, LocalizedStrings.getString("session_action_share"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            Drawable icon = ViewUtils.tintDrawable(getActivity(), R.drawable.icon_share,LocalizedStrings.getColor("navigationColor"));
            item.setIcon(icon);
        }
        if (FeatureFlags.isEnabled(agendaView ? "107" : "10")) {
            menu.add(0, 5344, 0, FeatureFlags.getLabel("35", session.get("eventid")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept rootView is detached from its old ScrollView and wrapped in a new one at the end.
        // The whole build below therefore runs only while rootView is null.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        } else {
            sessionId = getArguments().getString("id");
            // The first build reads the id and the sessions row. A meeting row forces the plain
            // layout, whatever the arguments say.
            if (session == null) {

                session = Database.getRow("sessions", "id", sessionId);

                if (session.getOrDefault("meeting", "0").equals("1"))
                    agendaView = false;
            }

            viewModel = ViewModelProviders.of(this).get(SessionViewModel.class);

            // The agenda layout keeps references to the star, add block, progress bar, labels and
            // buttons that later state changes update.
            if (agendaView) {
                rootView = inflater.inflate(R.layout.layout_agenda_detail, null, false);
                agendaStar = rootView.findViewById(R.id.iv_agenda);
                agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
                actionContainer = rootView.findViewById(R.id.ll_add_to_agenda);
                progressBar = rootView.findViewById(R.id.pb_loading);
                tagContainer = rootView.findViewById(R.id.tag_container);
                registerButton = rootView.findViewById(R.id.session_register_button);
                unregisterButton = rootView.findViewById(R.id.session_unregister_button);
                // Agenda items are fetched only when online and when not opened from the agenda
                // module.
                if (NetworkUtils.isNetworkAvailable() && !isModuleAgenda) {
                    loadAgendaItems(true, 100034);
                }
            } else {
                rootView = inflater.inflate(R.layout.sessiondetailrealty, null, false);
            }

            // The agenda query's top-level filter is swapped for an id match, e.g.
            // "sessions.id='42'", so the query returns only this session's agenda row.
            agendaQuery = AgendaHelper.getAgendaQuery();
            if (agendaQuery.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
                agendaQuery = agendaQuery.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)",
                        "sessions.id=" + sqlLiteral(sessionId));
            }

            if (agendaView) {

                // The assignment inside the condition replaces session whenever a row is returned.
                // isInAgenda follows the row's ismyagenda value when that value is "0" or "1".
                if (!StringUtils.isEmpty(sessionId) && !StringUtils.isEmpty(agendaQuery)) {
                    List<DataRow> dataRows = Database.rawQuery(agendaQuery);
                    if (dataRows.size() > 0 && (session = dataRows.get(0)).get("ismyagenda") != null) {
                        if (session.get("ismyagenda").equalsIgnoreCase("0")) {
                            isInAgenda = false;
                        } else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
                            isInAgenda = true;
                        }
                    }
                }

                // A locked agenda hides the star and the add block.
                if (AgendaManager.getInstance().isLocked()) {
                    agendaStar.setVisibility(View.GONE);
                    actionContainer.setVisibility(View.GONE);
                }

            } else {
                session = Database.getRow("sessions", "id", sessionId);
            }

            if (agendaView) {
                launcherTitle = FeatureFlags.getLabel("107", EventState.getInstance().getEventId());
                if (isInAgenda) {
                    agendaStar.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                    agendaStar.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
                } else {
                    agendaStar.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                    agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
                }
            } else {
                launcherTitle = FeatureFlags.getLabel(FeatureFlags.DEFAULT_MODULE, session.get("eventid"));
            }

            FragmentRegistry.register(this, FragmentRegistry.get("10", "detail", sessionId));

            // Saved state is used only when the arguments gave no id, and the session row is then
            // re-read the same way as above.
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
                    session = Database.getRow("sessions", "id", sessionId);
                }
            }

            // A missing row returns an empty view. onViewCreated then sees no id and navigates
            // back.
            if (!session.has("id")) {
                Logger.instance.error("Session", "Session not found : " + sessionId);
                return new View(getContext());
            }

            // Only the first of the registrant's reg_roles counts. A missing value gives the
            // default role.
            registrantRoles = Database.getRow(
                    "registrant", "id", UserSession.getCurrentUser(getActivity()).get("id"))
                    .get("reg_roles");
            if(registrantRoles == null){
                registrantRoles = Constants.ROLE_DEFAULT;

            }else{
                String[] split = registrantRoles.split(",");
                if(split != null){
                    registrantRoles = split[0];
                }
            }

            ViewUtils.setText(R.id.name,
                    session.getOrDefault("name", ""),
                    rootView);
            SessionRegistrationHelper registrationHelper = new SessionRegistrationHelper(getActivity(), rootView,
                    SessionRegistrationHelper.RegistrationType.session, sessionId, session.get("eventid"));

            // bindSessionDetails fills this url list. In the agenda layout it is extended with the
            // session image for the gallery cell below.
            final List<String> imageUrls = new ArrayList<>();
            bindSessionDetails(imageUrls);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            if(session.has("description")) {
                ExpandableHtmlDescriptionView expandableHtmlDescriptionView =
                        new ExpandableHtmlDescriptionView(getContext(), session.get("description"));
                ((LinearLayout) rootView.findViewById(R.id.container)).addView(expandableHtmlDescriptionView);
            }


            // For non-meetings with flag 106 on, a rating or review cell is added, and ratings
            // take precedence over reviews. Each needs the session switch, the event switch, and
            // either a logged-in user or the event's anonymous switch set. The task fills the cell
            // when it returns.
            if(FeatureFlags.isEnabled("106")
                    && session.getOrDefault("meeting", "0").equals("0")){
                DataRow reviews = Database.getRow(
                                "ratingsnreviewssettings", "eventid",
                                EventState.getInstance().getEventId());

                allowSessionRatings = reviews.getOrDefault("allowsessionratings", "0");
                String isAnonymous = reviews.getOrDefault("anonymous", "0");
                allowSessionReviews = reviews.getOrDefault("allowsessionreviews", "0");
                boolean activateForSession = session.has("allowSessionRating")
                        && session.get("allowSessionRating").equals("1");
                boolean reviewForSessionActivate = session.has("allowsessionreview")
                        && session.get("allowsessionreview").equals("1");

                if(activateForSession && allowSessionRatings.equals("1") && (UserSession.isLoggedIn(getContext())
                    || isAnonymous.equals("1"))){
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell , null);
                    ViewUtils.addToContainer(rootView,view);
                    ViewUtils.styleViews((ViewGroup) view);
                    startLoadTask("1", sessionId);
                    // ratingType is set after the task starts, but the task keeps its own type, so
                    // the order does not change which views it fills.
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

            if (pollsEnabled){
                setupPollList();
            }

            // Speakers are joined through speaker_session and sorted by name, then first name,
            // ignoring case. Their full names are joined with ", " as the cell text, e.g. two
            // speakers give "First1 Last1, First2 Last2".
            final List<DataRow> speakers = Database.rawQuery("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == "
                    + sqlLiteral(sessionId) + " ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE");
            if(speakers.size() > 0) {
                int count = speakers.size();
                String resultspeakers = "";
                for (int i = 0; i < count; i++) {
                    resultspeakers += StringUtils.fullName(speakers.get(i).get("firstname"),
                            speakers.get(i).get("name"));

                    if (i != count - 1)
                        resultspeakers += ", ";
                }

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // One speaker opens that speaker's detail, using the speakerid column of
                        // the join. Several open the session's speaker list, titled by the
                        // launcher whose moduletypeid is 40.
                        if (speakers.size() == 1) {
                            Intent i = new Intent();
                            i.putExtra("id", speakers.get(0).get("speakerid"));
                            if(agendaView){
                                i.putExtra("isFromAgenda", true);
                            }
                            Navigator.navigate(
                                    getActivity(),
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
                            Navigator.navigate(getActivity(), i,
                                    Navigator.SESSION_SPEAKERS, title);
                        }
                        Analytics.instance.logAction(
                                "speakersfromsession", "session", sessionId);
                    }
                };

                LinearLayout view;
                if (agendaView) {
                    view = ViewUtils.addAgendaCell(rootView, resultspeakers, listener,
                            ViewUtils.tintDrawable(getActivity(), R.drawable.icon_speaker_agenda_detail, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    view = ViewUtils.addActionCell(rootView, resultspeakers, listener,
                            ViewUtils.tintDrawable(getActivity(), R.drawable.icon_contact, LocalizedStrings.getColor("actionImageOverlayColor")));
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
                                getActivity(),
                                i,
                                Navigator.WEB, session.get("name"));
                        Analytics.instance.trackEvent(
                                "website"
                                , "session", sessionId,
                                session.get("url"));
                    }
                };
                LinearLayout layout;

                if (agendaView) {
                    layout = ViewUtils.addAgendaCell(rootView, LocalizedStrings.getString("session_action_website"), listener,
                            ViewUtils.tintDrawable(getActivity(), R.drawable.icon_website, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    layout = ViewUtils.addActionCell(rootView, LocalizedStrings.getString("session_action_website"), listener,
                            ViewUtils.tintDrawable(getActivity(), R.drawable.icon_website, LocalizedStrings.getColor("actionImageOverlayColor")));
                }

                layout.setBackgroundDrawable(ViewUtils.cellBackground());
                layout.setLayoutParams(layoutParams);

            }


            // Meetings use location and sessions use locationname; in the plain layout, a missing
            // locationname falls back to location. The calendar listener below also uses this
            // value.
            String locationKey = session.getOrDefault("meeting", "0").equals("1") ?
                    "location" : "locationname";
            String locationName = session.get(locationKey);
            String location = locationName == null && !agendaView ? session.get("location") : locationName;

            if (location != null) {
                View.OnClickListener listener = null;
                // Only a non-zero xpos gives the location cell a listener that opens the floor
                // plan. Otherwise the cell gets a null listener.
                if (session.has("xpos") && Float.parseFloat(session.get("xpos")) != 0) {
                    listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.putExtra("eventid", session.get("eventid"));
                            i.putExtra("mapid", session.get("mapid"));
                            i.putExtra("sessionid", session.get("id"));
                            Navigator.navigate(
                                    getActivity(),
                                    i,
                                    Navigator.FLOORPLAN, location);
                            Analytics.instance
                                    .logAction("showonfloorplan",
                                            "session", sessionId);
                        }

                    };
                }
                LinearLayout layout;
                if (agendaView) {
                    layout = ViewUtils.addAgendaCell(rootView, location, listener,
                            ViewUtils.tintDrawable(getActivity(), R.drawable.icon_floorplan, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    layout = ViewUtils.addActionCell(rootView, location, listener,
                            ViewUtils.tintDrawable(getActivity(), R.drawable.icon_floorplan, LocalizedStrings.getColor("actionImageOverlayColor")));
                }
                layout.setBackgroundDrawable(ViewUtils.cellBackground());
                layout.setContentDescription(
                        LocalizedStrings.getString(
                                "meetingrequest_label_location") + " " + location);
            }

            ViewUtils.hide(R.id.confbag, rootView);


            View.OnClickListener noteslistener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Notes need a logged-in user; otherwise the login prompt is shown.
                    if (UserSession.isLoggedIn(getContext())) {
                        Intent i = new Intent();
                        i.putExtra("type", "sessions");
                        i.putExtra("typeid", sessionId);
                        i.putExtra("eventid", session.get("eventid"));
                        i.putExtra("displayTitle", session.get("name"));

                        Navigator.navigate(getActivity(), i, Navigator.NOTES, session.getOrDefault("name", ""));
                        Analytics.instance.logAction("notes", "session", sessionId);
                    } else {
                        showLoginPrompt();
                    }
                }
            };

            // The plain layout shows notes under flag 10 and the agenda layout under flag 107, the
            // same flags the options menu checks.
            if (!agendaView) {
                boolean showNotes = FeatureFlags.isEnabled("10");
                if (showNotes) {
                    LinearLayout layout = ViewUtils.addActionCell(rootView, FeatureFlags.getLabel("35", session.get("eventid")), noteslistener,
                            ViewUtils.tintDrawable(getActivity(), R.drawable.icon_notes_agenda, LocalizedStrings.getColor("actionImageOverlayColor")));
                    layout.setBackgroundDrawable(ViewUtils.cellBackground());
                }
            } else {
                boolean showNotes = FeatureFlags.isEnabled("107");
                if (showNotes) {
                    LinearLayout layout = ViewUtils.addAgendaCell(rootView, FeatureFlags.getLabel("35", session.get("eventid")), noteslistener,
                            ViewUtils.tintDrawable(getActivity(), R.drawable.icon_notes_agenda, LocalizedStrings.getColor("actionImageOverlayColor")));
                    layout.setBackgroundDrawable(ViewUtils.cellBackground());
                }
            }


            if (session.getOrDefault("allowAddToConfbag", "0").equals("1")) {
                confbagButton = new ConfbagButton(this, rootView, ConfbagButton.ItemType.session, session.get("id"), session.get("eventid"), null);
                if(agendaView){
                    confbagButton.bindAgenda(launcherTitle);
                }else {
                    confbagButton.bind(launcherTitle);
                }
            }


            // A maximumcapacity of 0, or a missing one, hides the registration part through the
            // helper in the plain layout.
            if (Integer.parseInt(session.getOrDefault("maximumcapacity", "0")) == 0 && !agendaView)
                registrationHelper.hideRegistration();

            if (isChatEnabled()) {
                if (session.getOrDefault("enablesessionchat", "0").equals("1") && session.getOrDefault("meeting", "0").equals("0")) {
                    // The chat cell's title is the fixed text "Session Chat". A click does nothing
                    // until a conversation id is known; after that it clears the unread count and
                    // opens the chat.
                    Cell chatCell = ViewUtils.addActionCell(rootView, "Session Chat", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent mIntent = new Intent();
                            if (TextUtils.isEmpty(chatConversationId)) {
                                return;
                            }
                            mIntent.putExtra("id", chatConversationId);
                            mIntent.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
                            setUnreadCount(0);
                            Navigator.navigate(getActivity(), mIntent, Navigator.CHAT, session.get("name"));
                        }
                    }, ViewUtils.tintDrawable(getActivity(), R.drawable.icon_chat_contact_detail, LocalizedStrings.getColor("actionImageOverlayColor")));

                    if (session.has("sessionChatConversationId")) {
                        chatConversationId = session.getOrDefault("sessionChatConversationId", null);
                    }
                    if (session.has("pubnubchannelid")) {
                        pubnubChannelId = session.getOrDefault("pubnubchannelid", null);
                    }

                    // The unread badge is shown only for a conversation row that has an
                    // "unreadcount" column. That count is passed to setUnreadCount.
                    if (!TextUtils.isEmpty(chatConversationId)) {
                        // When no conversation row exists, getOrCreateConversation inserts a local
                        // one from the session's event and name, so the badge has a row to read.
                        getOrCreateConversation();
                        DataRow conversation = chatSession;
                        if (conversation != null && conversation.has("unreadcount")) {
                            setUnreadCount(Integer.parseInt(chatSession.getOrDefault("unreadcount", "0")));
                            bindUnreadBadge(chatCell);
                        }
                    }

                    // The channel is subscribed to whenever the session has a channel id, even if
                    // no conversation id is known.
                    if (!TextUtils.isEmpty(pubnubChannelId)) {
                        ChatChannels.subscribe(getActivity(), pubnubChannelId);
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

            // The Q&A cell needs an event launcher with moduletypeid 61 and allowQandA "1". A
            // native launcher is opened with a query for the session's speaker names. Otherwise
            // the launcher's mobileurl, extended with speaker and session data-source parameters,
            // is opened through ActionUtils.openUrl.
            if (showQuestions && session.has("allowQandA")
                    && session.get("allowQandA").equals("1")) {
                final DataRow qaLauncher = Database
                        .getRow(
                                "launchers",
                                "eventid == '"
                                        + session.get(
                                        "eventid") + "' AND moduletypeid",
                                "61");
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (qaLauncher.getOrDefault("displaytype", "").equals("native")) {
                            Intent i = new Intent();
                            String query = String
                                    .format(
                                            "SELECT speakers.name FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == %1$s",
                                            sqlLiteral(sessionId));
                            i.putExtra("launcherid", qaLauncher.get("id"));
                            i.putExtra("query", query);
                            Navigator.navigate(getActivity(), i,
                                    Navigator.NATIVE_LAUNCHER, qaLauncher.get("title"));
                        } else {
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
                                    .tintDrawable(getActivity(), R.drawable.icon_question,
                                            LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    layout = ViewUtils.addActionCell(rootView, qaLauncher.getOrDefault(
                            "title", ""),
                            listener, ViewUtils
                                    .tintDrawable(getActivity(), R.drawable.icon_question,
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

            // With a launcher of moduletypeid 102 for the event, setupQuestionAction adds the
            // ask-question or questions cell in the style of the current layout.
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

            // The ratings launcher cell needs moduletypeid 60 for the event and allowSessionRating
            // "1". A native launcher gets a query for the session name. Otherwise the database is
            // switched to "app" and the launcher's mobileurl with rateobject parameters is opened.
            if (showRatings && session.has("allowSessionRating")
                    && session.get("allowSessionRating").equals("1")) {
                final DataRow ratingsLauncher = Database
                        .getRow("launchers",
                                "eventid == '"
                                        + session.get("eventid")
                                        + "' AND moduletypeid",
                                "60");
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ratingsLauncher.getOrDefault("displaytype", "").equals("native")) {
                            final String query = String
                                    .format(
                                            "SELECT name FROM sessions WHERE id == %1$s",
                                            sqlLiteral(sessionId));
                            Intent i = new Intent();
                            i.putExtra("launcherid", ratingsLauncher.get("id"));
                            i.putExtra("query", query);
                            Navigator.navigate(getActivity(), i,
                                    Navigator.NATIVE_LAUNCHER, ratingsLauncher.get("title"));
                        } else {
                            Database.useDatabase("app");
                            String url = ratingsLauncher.getOrDefault("mobileurl", "")
                                    + "&rateobject=session&rateobjectid="
                                    + sessionId;
                            ActionUtils.openUrl(
                                    SessionDetailFragment.this, url);
                        }
                        Analytics.instance
                                .logAction("sessionrating", "session", session.get("id"));
                    }
                };
                LinearLayout layout;
                if (agendaView) {
                    layout = ViewUtils.addAgendaCell(rootView, ratingsLauncher
                            .getOrDefault("title", ""), listener, ViewUtils
                            .tintDrawable(getActivity(), R.drawable.icon_rating, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {

                    layout = ViewUtils.addActionCell(rootView, ratingsLauncher
                            .getOrDefault("title", ""), listener, ViewUtils
                            .tintDrawable(getActivity(), R.drawable.icon_rating, LocalizedStrings.getColor("actionImageOverlayColor")));
                }
                layout.setBackgroundDrawable(ViewUtils.cellBackground());

            }
            // The resource boolean allow_add_to_calendar decides whether the calendar cell exists
            // at all.
            boolean allowAddToCalendar = getResources().getBoolean(R.bool.allow_add_to_calendar);
            if (allowAddToCalendar) {

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped cell is kept so onRequestPermissionsResult can read and
                        // change its title after a permission prompt.
                        calendarCell = ((Cell) v);
                        String attendee = "";
                        // For meetings, the calendar description lists each attendee as "firstname
                        // name" on its own line.
                        if (session.getOrDefault("meeting", "0").equals("1")) {
                            List<DataRow> attendeeList = queryAttendees(sessionId);
                            for (DataRow attendeeRow : attendeeList) {
                                attendee += attendeeRow.get("firstname") + " "
                                        + attendeeRow.get("name") + "\n";
                            }
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                        Analytics.instance.logAction("addtocalendar",
                                "session", session.getOrDefault("id", ""));

                        // With WRITE_CALENDAR granted, the cell's current title picks the action.
                        // The add title inserts an event and, for an id above 0, stores the id as
                        // exported_calendar_id and switches the title. The remove title deletes
                        // the stored event and, when a row was deleted, resets the title and sets
                        // the column to "0". Without permission, request 82 is made and the result
                        // callback continues.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

                            if (calendarCell.titleView.getText().toString()
                                    .equalsIgnoreCase(LocalizedStrings
                                            .getString("session_action_add_to_calendar"))) {
                                long id = ActionUtils.addCalendarEvent(getActivity(),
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
                                ContentResolver cr = getActivity().getContentResolver();
                                Uri uri = ContentUris
                                        .withAppendedId(
                                                CalendarContract.Events.CONTENT_URI,
                                                Long.parseLong(loadExportedCalendarId().toString()));
                                int rows = cr.delete(uri, null, null);
                                if (rows > 0) {
                                    calendarCell.titleView.setText(
                                            LocalizedStrings
                                                    .getString("session_action_add_to_calendar"));

                                    try {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("exported_calendar_id", "0");
                                        Database.update("sessions", contentValues, "id = " + sqlLiteral(sessionId));
                                    } catch (Exception ex) {
                                        Logger.instance.error("REMOVE CALENDAR EVENT ID LOCALLY", "Error while updating db For calendar event " + ex.getMessage());
                                    }
                                }
                            }
                        } else {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_CALENDAR}, 82);
                        }
                    }
                };

                // The agenda layout starts with the remove title when exported_calendar_id holds a
                // value other than "" or "0". The plain layout always starts with the add title.
                if (agendaView) {
                    if(isEnabledFlag(loadExportedCalendarId())){
                        ViewUtils.addAgendaCell(rootView, LocalizedStrings
                                .getString("session_action_remove_from_calendar"), listener, ViewUtils
                                .tintDrawable(getActivity(), R.drawable.icon_agenda, LocalizedStrings.getColor("actionImageOverlayColor")))
                                .setBackgroundDrawable(ViewUtils.cellBackground());

                    }else{
                        ViewUtils.addAgendaCell(rootView, LocalizedStrings
                                .getString("session_action_add_to_calendar"), listener, ViewUtils
                                .tintDrawable(getActivity(), R.drawable.icon_agenda, LocalizedStrings.getColor("actionImageOverlayColor")))
                                .setBackgroundDrawable(ViewUtils.cellBackground());

                    }
                } else {
                    ViewUtils.addActionCell(rootView, LocalizedStrings
                            .getString("session_action_add_to_calendar"), listener, ViewUtils
                            .tintDrawable(getActivity(), R.drawable.icon_agenda, LocalizedStrings.getColor("actionImageOverlayColor")))
                            .setBackgroundDrawable(ViewUtils.cellBackground());

                }

            }
            // Each confbag row linked to this session becomes a document cell named after its
            // link.
            List<DataRow> docs = Database.getAll("confbag", "itemtable == 'session' AND tableid", sessionId);
            for (final DataRow doc : docs) {
                String documentName = DocumentUtils.getFileName(doc.get("documentlink"));

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.instance
                                .logAction("opendocument",
                                        "session", sessionId);
                        // Opening a document needs both storage permissions. Otherwise the link is
                        // kept as pending permission 80 and both permissions are requested
                        // together.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                            ActionUtils.openDocument(getActivity(),
                                    doc.get("documentlink"));
                        } else {
                            pendingPermissions.add(new BaseFragment.PendingPermission(80, doc.get(
                                    "documentlink")));
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
                        }

                    }
                };
                LinearLayout layout;
                if (agendaView) {
                    layout = ViewUtils.addAgendaCell(rootView, documentName, listener, ViewUtils
                            .tintDrawable(getActivity(), R.drawable.icon_attachment, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    layout = ViewUtils.addActionCell(rootView, documentName, listener, ViewUtils
                            .tintDrawable(getActivity(), R.drawable.icon_attachment, LocalizedStrings.getColor("actionImageOverlayColor")));
                }
                layout.setBackgroundDrawable(ViewUtils.cellBackground());
                layout.setContentDescription(LocalizedStrings.getString("general_label_document") + " " + documentName);

            }

            // Related items are added only while isFromAgendaMeeting is false.
            if (!isFromAgendaMeeting) {
                ViewGroup relatedContainer = rootView.findViewById(R.id.container);
                RelatedItems.addTo(relatedContainer,
                        session.get("eventid"), sessionId,
                        getActivity(), agendaView, false, agendaView);
            }

            String type = "session";
            // Shared actions and linked objects are added for the type "session".
            ViewUtils.addSharedActions(this, type, sessionId, rootView, agendaView);
            LinkedObjectUtils.addLinkedObjects(this, rootView, type, session.get("id"));

            StringBuilder linkedObjectBuilder = new StringBuilder();
            // Linked forms are active, non-deleted forms whose link starts at this session, at its
            // session group when there is one, or at any of its tracks. Grouping by destination
            // keeps one row per form.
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

            // When the session has an image in the agenda layout, the image loads into the header,
            // and a photos cell opens the gallery with the urls joined by trailing commas, e.g.
            // "img,". bindSessionDetails adds no photos in this layout, so the list holds only
            // this image. Without an image, the detail block gets margins in dp and the empty view
            // is shown in the navbar colour.
            if (agendaView) {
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
                            Analytics.instance.logAction("photos", "session", session.get("id"));
                            Intent i = new Intent(getActivity(), Gallery.class);
                            i.putExtra("local", false);
                            i.putExtra("urls", finalImageUrlsList);
                            i.putExtra("index", 0);
                            getActivity().startActivity(i);
                        }
                    };
                    ViewUtils.addAgendaCell(rootView, LocalizedStrings.getString("info_action_images"), listener, ViewUtils
                            .tintDrawable(getActivity(), R.drawable.ic_camera, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    ViewGroup.MarginLayoutParams marginLayoutParams = new CoordinatorLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    marginLayoutParams.setMargins(
                            AgendaHelper.dpToPx(20),
                            AgendaHelper.dpToPx(40),
                            AgendaHelper.dpToPx(20),
                            AgendaHelper.dpToPx(20));
                    LinearLayout ll_detail = rootView.findViewById(R.id.ll_detail);
                    ll_detail.setLayoutParams(marginLayoutParams);

                    CoordinatorLayout.LayoutParams actionContainerParams =
                            (CoordinatorLayout.LayoutParams) actionContainer.getLayoutParams();
                    actionContainerParams.setMargins(AgendaHelper.dpToPx(50), AgendaHelper.dpToPx(0), AgendaHelper.dpToPx(50), AgendaHelper.dpToPx(50));

                    View emptyView = rootView.findViewById(R.id.empty_view);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setBackgroundColor(LocalizedStrings.getColor("navbarColor"));
                }
            }

            // Subsessions are non-meeting children, ordered by start time and then name. Only the
            // header and an empty container are added here; onResume fills the container.
            List<DataRow> subsessions = Database.queryOrdered(
                    "sessions", "meeting == '0' AND parentid", sessionId, "starttime, name COLLATE NOCASE");
            if (subsessions.size() > 0) {
                String title = LocalizedStrings
                        .getString("session_header_subsessions");

                ViewUtils.addHeader(title, rootView);
                contentLayout = ViewUtils.addListContainer(rootView);
            }

            String attendeeId = UserSession.getAttendeeId(getActivity());
            // A persprog row for this attendee whose meetingstatus is 'awaiting response' shows
            // the accept and decline buttons, whose clicks go to onClick.
            DataRow meetingConfirmation = Database.getRow(
                    "persprog",
                    "meetingstatus == 'awaiting response' AND sessionid == "
                            + sqlLiteral(sessionId) + " AND attendeeid",
                    attendeeId);
            if (meetingConfirmation.has("sessionid")) {
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.accept).setOnClickListener(this);
                rootView.findViewById(R.id.decline).setOnClickListener(this);
            }
        }

        // A new ScrollView wraps rootView on every call. The agenda layout fills the viewport and
        // reports the shown session to AgendaHelper.
        ScrollView sv = new ScrollView(getActivity());
        sv.addView(rootView);
        if (agendaView) {
            sv.setFillViewport(true);
            AgendaHelper.onSessionShown(session.get("id"));
        }

        Analytics.instance.trackView("session", sessionId);

        return sv;
    }


    @Override
    public void onStop() {
        // Cancels the ratings task so its result is not applied to a stopped screen. It also
        // releases the poll adapter and unregisters the unread receiver.
        super.onStop();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // The polls adapter stops listening and is released before the reference is cleared, and
        // is rebuilt on the next resume.
        if (pollsAdapter != null) {
            pollsAdapter.stopListening();
            pollsAdapter.release();
        }
        pollsAdapter = null;
        ReceiverUtils.unregisterReceiver(getContext(), unreadReceiver);
    }


    @Override
    public void onDestroyView() {
        // Clearing rootView makes the next onCreateView build the whole layout again.
        super.onDestroyView();
        recyclerView = null;
        rootView = null;
        contentLayout = null;
        confbagButton = null;
        loadingDialog = null;
        attendeesCell = null;
    }

    /**
     * Adds the session to the local 'myagenda' table, or updates it if it is already there.
     */
    public void addToAgendaLocally(Object sessionRow, boolean isSuccess) {
        // The registrant id stored with the entry is the device's ANDROID_ID.
        String registrantId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The argument must be a DataRow. The cast happens before the try, so a
        // wrong type is not caught below.
        DataRow registrantAgenda = (DataRow) sessionRow;
        String checkId = registrantAgenda.get("id");

        ContentValues registrationInfo = new ContentValues();
        registrationInfo.put("sessionid", registrantAgenda.get("id"));
        registrationInfo.put("eventid", EventState.getInstance().getEventId());
        registrationInfo.put("registrantid", registrantId);
        try {
            // The upsert is keyed by sessionid: an existing row is updated in place, so adding the
            // same session twice leaves one row.
            DataRow row = Database.getRow("myagenda", "sessionid", checkId);
            if (row.has("id")) {
                Database.update("myagenda", registrationInfo, "sessionid=?", new String[]{checkId});
            } else {
                Database.insert("myagenda", registrationInfo);
            }
            // Only the detail session in the agenda layout updates the header state. Rows added
            // from the subsession list are redrawn by bindSession.
            if (agendaView && checkId.equalsIgnoreCase(this.sessionId)) {
                if (registrationRequired) {
                    showRegisteredState(registerButton, unregisterButton, tagContainer, false);
                } else {
                    agendaStar.setImageDrawable(ViewUtils.tintDrawable(getHostActivity(), R.drawable.ic_star_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                    agendaStar.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
                }
                isInAgenda = true;
            }
        } catch (Exception e) {
            Logger.instance.error("ADD AGENDA LOCALLY","Error while updating dttb MY AGENDA ADD LOCALLY "+e.getMessage());
        }
        finally {
            // The finally block hides the progress on every path, including database errors.
            hideProgress();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 5344 opens the notes screen for the session when the user is logged in, and the
        // login prompt otherwise. Item 498 shares the session. The return value always comes from
        // super.
        switch (item.getItemId()) {

            case 5344:
                if(UserSession.isLoggedIn(getContext())) {
                    Intent intent = new Intent();
                    intent.putExtra("type", "sessions");
                    intent.putExtra("typeid", sessionId);
                    intent.putExtra("eventid", session.get("eventid"));
                    intent.putExtra("displayTitle", session.get("name"));
                    Navigator.navigate(getHostActivity(), intent, Navigator.NOTES, session.getString("name", ""));
                    Analytics.instance.trackEvent("notes", "session", sessionId);
                } else {
                    showLoginPrompt();
                }
                break;
            case 498:
                shareSession();
                break;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Every loader id gets the same AgendaRequestLoader and AgendaRequestHandler. The request
        // and its operation id travel in the bundle under agendaRequestObject, and a missing
        // bundle gives a null request.
        AsyncInputOperations requestObject = args != null ? args.<AsyncInputOperations>getParcelable("agendaRequestObject") : null;
        return new AgendaRequestLoader<>(getHostActivity(), new AgendaRequestHandler(getHostActivity()), requestObject);
    }

    /**
     * Builds one plain-layout subsession row with the name, time range and speakers, status labels
     * when flag 43 is on, and a tap that opens that session's detail.
     */
    public View createSessionView(final DataRow session) {
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        View row = inflater.inflate(R.layout.cell_session, null);

        int color = LocalizedStrings.getColor("textcolor");

        row.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#22222222"));
        row.findViewById(R.id.sep).setVisibility(View.VISIBLE);

        TextView text = row.findViewById(R.id.text);
        TextView sub1 = row.findViewById(R.id.sub1);
        TextView sub2 = row.findViewById(R.id.sub2);

        text.setTextColor(color);
        sub1.setTextColor(color);
        sub2.setTextColor(color);

        // quotes in the id are doubled so they cannot end the SQL string literal
        List<DataRow> speakers = Database.rawQuery("SELECT * FROM speakers " +
                "INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid " +
                "WHERE speaker_session.sessionid == '" + String.valueOf(session.get("id")).replace("'", "''") + "' " +
                "ORDER BY name;");

        String speakersText = "";
        int speakerCount = speakers.size();
        // Speaker full names are joined with ", ". With no speakers, the line is hidden.
        if (speakerCount > 0) {
            for (int k = 0; k < speakerCount; k++) {
                speakersText += StringUtils.fullName(speakers.get(k).get("firstname"), speakers.get(k).get("name"));
                if (k != speakerCount - 1) {
                    speakersText += ", ";
                }
            }
        }
        speakersText = speakersText == "" ? "" : speakersText;

        String start = session.getString("starttime", "").replace("h", ":");
        String end = session.getString("endtime", "").replace("h", ":");
        start = DateFormatter.formatTime(getHostActivity(), start, "HH:mm");
        end = DateFormatter.formatTime(getHostActivity(), end, "HH:mm");
        String time = StringUtils.formatRange(start, "-", end, TimeZoneFormatter.format(EventState.getInstance().getTimeZone()));
        text.setText(session.get("name"));
        sub1.setText(time);
        sub2.setText(speakersText);
        sub2.setVisibility(speakersText.length() == 0 ? View.GONE : View.VISIBLE);

        // When the session needs registration and the user is registered with the agenda, full and
        // closed labels are added first. Then comes registered when any persprog row exists, or
        // registration required when the session is neither full nor closed. Otherwise, while
        // online, a session with registration-required children gets the required label.
        if(FeatureFlags.isEnabled("43")) {
            boolean isAgendaRegistrationRequired = session.getString("registrationrequired", "").equals("1") &&
                    AgendaManager.getInstance().isRegistered();

            LinearLayout tagContainer = row.findViewById(R.id.tag_container);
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

                boolean isClosed     = session.get("isclosed").equals("1");
                boolean isFull       = session.get("isfull").equals("1");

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

        row.setBackgroundDrawable(ViewUtils.cellBackground());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("id", session.get("id"));
                Navigator.navigate(getHostActivity(), intent, Navigator.DETAIL, LocalizedStrings.getString("session_title_detail"));
            }
        });

        // A premium row's background colour replaces the cell background set above.
        if (session.get("premium") != null) {
            row.setBackgroundColor(LocalizedStrings.getColor("premiumCellBgColor"));
        }

        return row;
    }

    /**
     * Sends the agenda update for sessionRow on the add loader id. When parentRow is given, its id
     * goes along as the parent id; showRemoveAgendaDialog uses this to add a new session after a
     * clashing one is taken out. The event id comes from the session field.
     */
    public void requestAgendaUpdate(Object sessionRow, Object parentRow) {
        DataRow session = (DataRow) sessionRow;
        DataRow parent = (DataRow) parentRow;

        List<ParcelableNameValuePair> postData = new ArrayList<>();
        postData.add(new ParcelableNameValuePair("eventid", this.session.get("eventid")));
        postData.add(new ParcelableNameValuePair("sessionid", session.get("id")));
        AgendaRequestObject requestObject = new AgendaRequestObject(postData, false);
        if (parent != null) {
            requestObject.setParentId(parent.get("id"));
        }
        AsyncInputOperations operations = new AsyncInputOperations(ADD_TO_MY_AGENDA_LOADER_ID, requestObject);
        Bundle args = new Bundle();
        args.putParcelable("agendaRequestObject", operations);
        // An existing loader is restarted with the new bundle; forceLoad starts the request in
        // both cases.
        Loader loader =
                getHostActivity().getSupportLoaderManager().getLoader(ADD_TO_MY_AGENDA_LOADER_ID);
        if (loader != null) {
            getHostActivity().getSupportLoaderManager().restartLoader(ADD_TO_MY_AGENDA_LOADER_ID, args, this).forceLoad();
        } else {
            getHostActivity().getSupportLoaderManager().initLoader(ADD_TO_MY_AGENDA_LOADER_ID, args, this).forceLoad();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continues the calendar action once request 82 is granted, repeating the click listener's
        // logic on calendarCell's title. A denial leaves the cell unchanged.
        if (requestCode == 82 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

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

            Analytics.instance.trackEvent("addtocalendar", "session", session.getString("id", ""));
            if (calendarCell.titleView.getText().toString().equalsIgnoreCase(LocalizedStrings.getString("session_action_add_to_calendar"))) {
                long calendarId = ActionUtils.addCalendarEvent(getHostActivity(), session.get("startdate"), session.get("enddate"), session.getString("name", ""), description, location, false);
                // The label flips to "remove" only for an id above 0, so a failed insert can be
                // retried; the id is stored as exported_calendar_id, which the removal reads.
                if (calendarId > 0) {
                    ContentValues values = new ContentValues();
                    values.put("exported_calendar_id", String.valueOf(calendarId));
                    Database.update("sessions", values, "id = " + sqlLiteral(sessionId));
                    calendarCell.titleView.setText(LocalizedStrings.getString("session_action_remove_from_calendar"));
                }

            } else if (calendarCell.titleView.getText().toString().equalsIgnoreCase(LocalizedStrings.getString("session_action_remove_from_calendar"))) {

                // Removal reads the stored event id, deletes that event and switches the title
                // back to add.
                Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(loadExportedCalendarId().toString()));
                getHostActivity().getContentResolver().delete(deleteUri, null, null);

                calendarCell.titleView.setText(LocalizedStrings.getString("session_action_add_to_calendar"));
            }
        }
    }


    /**
     * Fetches the personal agenda from the server only when online, not in offline mode, with
     * agenda requests enabled and the user registered. Its result updates the full and registered
     * labels in onLoadFinished.
     */
    public void loadMyAgenda() {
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
            Loader loader =
                    getHostActivity().getSupportLoaderManager().getLoader(LOAD_MY_AGENDA_LOADER_ID);
            if (loader != null) {
                getHostActivity().getSupportLoaderManager().restartLoader(LOAD_MY_AGENDA_LOADER_ID, args, this).forceLoad();
            } else {
                getHostActivity().getSupportLoaderManager().initLoader(LOAD_MY_AGENDA_LOADER_ID, args, this).forceLoad();
            }
        }
    }

    /**
     * Sends the removal of sessionRow on the remove loader id, with the session field's event id.
     * onLoadFinished handles the reply together with the add reply.
     */
    public void removeFromAgenda(Object sessionRow) {
        DataRow session = (DataRow) sessionRow;

        List<ParcelableNameValuePair> postData = new ArrayList<>();
        postData.add(new ParcelableNameValuePair("eventid", this.session.get("eventid")));
        postData.add(new ParcelableNameValuePair("sessionid", session.get("id")));
        AgendaRequestObject requestObject = new AgendaRequestObject(postData, false);
        AsyncInputOperations operations = new AsyncInputOperations(REMOVE_FROM_MY_AGENDA_LOADER_ID, requestObject);
        Bundle args = new Bundle();
        args.putParcelable("agendaRequestObject", operations);
        Loader loader =
                getHostActivity().getSupportLoaderManager().getLoader(REMOVE_FROM_MY_AGENDA_LOADER_ID);
        if (loader != null) {
            getHostActivity().getSupportLoaderManager().restartLoader(REMOVE_FROM_MY_AGENDA_LOADER_ID, args, this).forceLoad();
        } else {
            getHostActivity().getSupportLoaderManager().initLoader(REMOVE_FROM_MY_AGENDA_LOADER_ID, args, this).forceLoad();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attendees are redrawn on every resume, so status changes made on other screens show up.
        showAttendees();
        // The polls adapter released in onStop is rebuilt on the list it fed.
        if (pollsAdapter == null && recyclerView != null) {
            pollObjects = loadPolls();
            pollsAdapter = new PollsAdapter(pollObjects, this, getActivity(), "10", true);
            recyclerView.setAdapter(pollsAdapter);
        }

        // The accept and decline buttons show with localized text while this attendee's persprog
        // row reads awaiting response. Otherwise they are hidden.
        DataRow meetingConfirmation = Database.getRow("persprog", "meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid", UserSession.getAttendeeId(getActivity()));
        if (meetingConfirmation.has("sessionid")) {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);
            TextView accept = rootView.findViewById(R.id.accept);
            LabelUtils.setLocalizedText(accept, "inbox_action_accept");
            accept.setOnClickListener(this);
            TextView decline = rootView.findViewById(R.id.decline);
            LabelUtils.setLocalizedText(decline, "inbox_action_decline");
            decline.setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
        }
        List<DataRow> elements = new ArrayList<>();
        // For subsession rows in the agenda layout, the agenda query's top-level filter becomes a
        // parentid match, ordered by start date, start time and name. The plain layout uses its
        // own query, which joins premium to get a premium column.
        String query = AgendaHelper.getAgendaQuery() + "  ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";
        String modifiedQuery = query;
        if(modifiedQuery.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")){
            modifiedQuery = modifiedQuery.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", " sessions.parentid="+sqlLiteral(sessionId));
        }
        if (agendaView) {
            elements = Database.rawQuery(modifiedQuery);
        } else {
            elements = Database.rawQuery("Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'  where meeting == '0'  AND sessions.parentid="+sqlLiteral(sessionId)+" ORDER BY  starttime, name COLLATE NOCASE");
        }

        // Rows are rebuilt on every resume. Plain rows come from createSessionView; agenda rows
        // come from agenda_recycle_view, bound by bindSession with the side line hidden.
        if (null != contentLayout) {
            contentLayout.removeAllViews();
            for (final DataRow session : elements) {
                if (!agendaView) {
                    contentLayout.addView(createSessionView(session));
                    continue;
                }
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
        if (null != confbagButton)
            confbagButton.reload();
        // A network refresh is started only while pollsEnabled is set and the device is online.
        // Otherwise the screen shows only local data.
        if (pollsEnabled && NetworkUtils.isOnline(getActivity())) {
            ListRefresher listRefresher = new ListRefresher(this);
            listRefresher.refresh();
        }
    }

    public void bindUnreadBadge(final Cell cell) {
        // Observes the unread count for the view's lifetime. Counts from 1 to 9 show as the
        // number, anything above shows "9+" (e.g. 12 shows "9+"), and 0 hides the badge. Nothing
        // changes while chatSession is null.
        viewModel.getUnreadCount().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer unreadCount) {
                if (chatSession != null) {
                    if (unreadCount > 0) {
                        cell.badge.setVisibility(View.VISIBLE);
                        if (unreadCount <= 9) {
                            cell.badge.setText(unreadCount.toString());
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
        // The id is saved so onCreateView can restore it when the arguments have none.
        outState.putString("id", sessionId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A session row without an id was not found, and the screen goes back at once.
        if (!session.has("id")) {
            Navigator.goBack(this);

        }
    }

    @Override
    public void onClick(View v) {
        // Decline opens the decline-meeting screen for the session, and accept sends the answer
        // directly. The star toggles the agenda. The rating and review rows open the dialog with
        // the row stored in their tag.
        switch (v.getId()) {
            case R.id.decline:
                Intent i = new Intent();
                i.putExtra("id", session.get("id"));
                Navigator.startForResult(getActivity(), i, Navigator.DECLINE_MEETING, session.get("name"));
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
        // Reports refresh=agendaChanged to the host before the default back handling; for example,
        // no agenda change sends false.
        if (!agendaChanged) {
            finishWithResult(false);
        }
        if (agendaChanged) finishWithResult(true);
        return super.onBackPressed();
    }

    public void shareSession() {
        // Shares the session name as text through SocialShare and logs the share.
        String data = session.get("name");
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, EventState.getInstance().getShareSubject(getActivity()));
        i.putExtra(android.content.Intent.EXTRA_TEXT, data);
        SocialShare.shareText(getActivity(), data, null, LocalizedStrings.getString("session_action_share"));
        Analytics.instance.trackEvent("share", "session", session.getOrDefault("id", ""));

    }

    public void removeFromAgendaLocally(Object removed, Object toAdd) {
        // Deletes the myagenda row of the removed session; a database error is only logged. For
        // the detail session in the agenda layout, the buttons or star switch back and isInAgenda
        // becomes false.
        DataRow dataRow = (DataRow) removed;
        DataRow sessionToAdd = (DataRow) toAdd;

        String entryId = dataRow.get("id");

        ContentValues values = new ContentValues();
        values.put("sessionid", dataRow.get("id"));
        values.put("eventid", EventState.getInstance().getEventId());

        try {
            Database.delete("myagenda", "sessionid", entryId);
        } catch (Exception e) {
            Logger.instance.error("REMOVE AGENDA LOCALLY", "Error while updating db " + "MY AGENDA REMOVE LOCALLY " + e.getMessage());
        }

        if (agendaView && entryId.equalsIgnoreCase(sessionId)) {
            if (registrationRequired) {
                showRegistrationRequiredState(registerButton, unregisterButton, tagContainer);
            } else {
                agendaStar.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
            }
            isInAgenda = false;
        }
        // A non-null toAdd is a session to add after the removal. It is flagged ismyagenda "1"
        // before being stored locally.
        if (sessionToAdd != null) {
            // Add operation
            sessionToAdd.values.put("ismyagenda", "1");
            addToAgendaLocally(sessionToAdd, true);
        }
        hideProgress();

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        switch (loader.getId()) {
            // Both loader ids share this handling. Only 100021 adds sessionIdToAdd, replacing a session removed
            // from the agenda.
            case REMOVE_FROM_MY_AGENDA_LOADER_ID:
            case ADD_TO_MY_AGENDA_LOADER_ID:
                DataRow json = (DataRow) result;

                // "message" has precedence over "errormessage"
                hideProgress();

                if (json.get("message") != null) {
                    // A message containing "maximum capacity" marks the session full locally and
                    // reloads it. Only the full label is left, and both buttons are hidden. Any
                    // message is then shown as a toast.
                    if (json.get("message").contains("maximum capacity")) {
                        ContentValues values = new ContentValues();
                        values.put("isfull", "1");
                        Database.update("sessions", values, "id = " + sqlLiteral(sessionId) + " AND eventid = '" + EventState.getInstance().getEventId() + "'");
                        session = Database.getRow("sessions", "id", sessionId);
                        tagContainer.removeAllViews();
                        tagContainer.addView(new StatusLabelView(getActivity(), LocalizedStrings.getString("session_label_full"), fullLabelColor, fullLabelColor, true));
                        registerButton.setVisibility(View.GONE);
                        unregisterButton.setVisibility(View.GONE);
                    }
                    Toast.makeText(getActivity(), json.get("message"), Toast.LENGTH_SHORT).show();
                } else if (json.get("id") != null) {
                    // A reply with ismyagenda "1" makes the detail session show registered, when
                    // it needs registration, and gives it a filled star. A reply with "0" returns
                    // it to registration required, resets a stored isfull "1" to "0", and empties
                    // the star.
                    String isAdded = json.get("ismyagenda");
                    if (isAdded.equalsIgnoreCase("1")) {
                        if (agendaView && registrationRequired && json.get("id").equalsIgnoreCase(sessionId)) {
                            showRegisteredState(registerButton, unregisterButton, tagContainer, false);
                        }
                        if (json.get("id").equalsIgnoreCase(sessionId)) {
                            agendaStar.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                            isInAgenda = true;
                            agendaStar.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
                        }
                    } else if (isAdded.equalsIgnoreCase("0")) {
                        if (agendaView && registrationRequired && json.get("id").equalsIgnoreCase(sessionId)) {
                            showRegistrationRequiredState(registerButton, unregisterButton, tagContainer);
                            if (session.get("isfull").equalsIgnoreCase("1")) {
                                ContentValues values = new ContentValues();
                                values.put("isfull", "0");
                                Database.update("sessions", values, "id = " + sqlLiteral(sessionId) + " AND eventid = '" + EventState.getInstance().getEventId() + "'");
                                session = Database.getRow("sessions", "id", sessionId);
                            }
                        }
                        if (json.get("id").equalsIgnoreCase(sessionId)) {
                            agendaStar.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                            isInAgenda = false;
                            agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
                        }
                        // A replacement session is added to the agenda only for loader 100021,
                        // and only when the response names one.
                        if (json.get("sessionIdToAdd") != null && loader.getId() == ADD_TO_MY_AGENDA_LOADER_ID) {
                            DataRow sessionToAdd = new DataRow();
                            sessionToAdd.values.put("id", json.get("sessionIdToAdd"));
                            requestAgendaUpdate(sessionToAdd, null);
                        }
                    }
                    // Each add or remove reply with an id is followed by a personal agenda reload.
                    loadMyAgenda();

                } else {
                    hideProgress();
                    // When a reply has neither a message nor an id, its errormessage is shown in a
                    // snackbar.
                    if (json.has("errormessage")) {
                        Snackbar.make(rootView, json.get("errormessage"), Snackbar.LENGTH_LONG).show();
                    }
                }

                break;

            // The agenda refresh started by onCreateView re-reads the agenda row, redraws the star
            // and re-runs bindSessionDetails with a fresh photo list.
            case 100034:
                if (null != progressBar)
                    hideProgress();
                List<DataRow> rows = new ArrayList<>();
                // With no agendaQuery, or no rows, session and isInAgenda keep their earlier
                // values, and the star below is drawn from those.
                if (!StringUtils.isEmpty(agendaQuery)) {
                    rows = Database.rawQuery(agendaQuery);
                    if (rows.size() > 0) {
                        session = rows.get(0);
                        if (null != session.get("ismyagenda")) {

                            // An ismyagenda value other than "0" or "1" leaves isInAgenda
                            // unchanged.
                            if (session.get("ismyagenda").equalsIgnoreCase("0"))
                                isInAgenda = false;

                            else if (session.get("ismyagenda").equalsIgnoreCase("1"))
                                isInAgenda = true;
                        }
                    }
                }
                if (agendaView) {
                    launcherTitle = FeatureFlags.getLabel("107", EventState.getInstance().getEventId());
                    if (isInAgenda) {
                        agendaStar.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                        agendaStar.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
                    } else {
                        agendaStar.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                        agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
                    }
                }
                bindSessionDetails(new ArrayList<>());
                break;

            case LOAD_MY_AGENDA_LOADER_ID:
                // The plain sessions row is reloaded to read its current isfull value.
                session = Database.getRow("sessions", "id", sessionId);
                // The registered state is redrawn only if the session is full and the first label
                // still reads as registered. The cast expects the first child of tagContainer to be
                // a TextView. getChildAt returns null when the layout is empty, hence the null
                // check.
                if (session.get("isfull").equalsIgnoreCase("1")) {
                    TextView registered = (TextView) tagContainer.getChildAt(0);
                    if (registered != null && registered.getText() != null) {
                        if (registered.getText().toString().equalsIgnoreCase(LocalizedStrings.getString("session_label_registered"))) {
                            showRegisteredState(registerButton, unregisterButton, tagContainer, true);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Quotes a value as an SQL string literal with DatabaseUtils.sqlEscapeString, e.g. 42 gives
     * '42' and it's gives 'it''s'. A null value gives 'null'.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Writes the count into the view model's LiveData, which bindUnreadBadge observes. setValue
     * has to run on the main thread.
     */
    public void setUnreadCount(Integer count) {
        // Null and negative counts are ignored. 0 and higher are passed to the view model.
        if (count != null) {
            if (count > -1)
                viewModel.getUnreadCount().setValue(count);
        }
    }

    /**
     * No loader data is held, so a reset needs no cleanup.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Runs one load for the detail screen, either the ratings or the reviews, depending on the
     * type it was created with.
     */
    private static final class RatingsLoadTask extends AsyncTask<String, Void, DataRow> {

        /**
         * The weak reference keeps a pending task from holding a closed fragment alive, and each
         * use checks the reference again.
         */
        private WeakReference<SessionDetailFragment> fragmentRef;
        /**
         * "1" for ratings and "2" for reviews. The value is also passed back to
         * updateRatingAndReviewViews.
         */
        private String sourceType;

        public RatingsLoadTask(SessionDetailFragment fragment, String type) {
            fragmentRef = new WeakReference<>(fragment);
            this.sourceType = type;
        }

        @Override
        protected DataRow doInBackground(String... params) {
            // If the fragment has already been collected or detached, nothing is loaded.
            SessionDetailFragment fragment = fragmentRef.get();
            Context context = fragment == null ? null : fragment.getContext();
            if (context == null) return null;

            // An empty item id gives null without loading anything.
            if (StringUtils.isEmpty(params[0])) return null;

            // Type "1" loads the ratings and "2" loads the reviews. Any other type gives a
            // null row.
            switch (sourceType) {
                case "1":
                    // Both loaders get the application context, the literal "2" and the item id.
                    return new RatingsLoader().loadRatings(context.getApplicationContext(), "2", params[0]);

                case "2":
                    return new RatingsLoader().loadReviews(context.getApplicationContext(), "2", params[0]);

                default:
                    return null;
            }
        }

        @Override
        protected void onPostExecute(DataRow row) {
            super.onPostExecute(row);
            // A collected fragment skips the update. A null row is passed on and shows as not
            // rated.
            if (fragmentRef.get() == null) return;

            fragmentRef.get().updateRatingAndReviewViews(sourceType, row);
        }
    }

    /**
     * Views of one agenda_recycle_view row for bindSession, plus the texts and colours of its four
     * status labels. The labels use white text and the same RGB values as the fragment's danger,
     * warning and success colours.
     */
    class SessionViewHolder {
        String fullLabel = LocalizedStrings.getString("session_label_full");
        int fullLabelTextColor = Color.WHITE;
        int fullLabelColor = Color.rgb(231, 76, 60);

        String closedLabel = LocalizedStrings.getString("session_label_closed");
        int closedLabelTextColor = Color.WHITE;
        int closedLabelColor = Color.rgb(231, 76, 60);

        String registrationRequiredLabel = LocalizedStrings.getString("session_label_registrationrequired");
        int registrationRequiredLabelTextColor = Color.WHITE;
        int registrationRequiredColor = Color.rgb(243, 156, 18);

        String registeredLabel = LocalizedStrings.getString("session_label_registered");
        int registeredLabelTextColor = Color.WHITE;
        int registeredColor = Color.rgb(46, 204, 113);

        private View itemView;
        private TextView nameText;
        private TextView premiumExtraLineText;
        private TextView dateAndTimeText;
        private TextView locationText;
        private TextView speakersText;
        private ImageView starImage;
        private ImageView trackColor1Image;
        private ImageView trackColor2Image;
        private ImageView trackColor3Image;
        private ImageView trackColor4Image;
        private ImageView trackColor5Image;
        private LinearLayout agendaSessionLayout;
        private RelativeLayout locationLayout;
        private RelativeLayout speakerLayout;
        private LinearLayout tagContainer;
        private LinearLayout circleLayout;
        private View sideLine;
        private ImageView meetingImage;
        private ImageView speakerImage;
        private ImageView locationImage;

        private GradientDrawable trackCircle1;
        private GradientDrawable trackCircle2;
        private GradientDrawable trackCircle3;
        private GradientDrawable trackCircle4;
        private GradientDrawable trackCircle5;

        /**
         * Finds each view by id, applies the typeface and text colour, and resolves each track
         * circle's GradientDrawable layer so bindSession can colour it.
         */
        public SessionViewHolder(final View view) {
            itemView = view;

            nameText = view.findViewById(R.id.tv_session_name);
            premiumExtraLineText = view.findViewById(R.id.tv_session_premium_extra_line);
            dateAndTimeText = view.findViewById(R.id.tv_session_date_and_time);
            locationText = view.findViewById(R.id.tv_session_location);
            speakersText = view.findViewById(R.id.tv_session_speakers);
            starImage = view.findViewById(R.id.image_view_star_my_agenda);
            trackColor1Image = view.findViewById(R.id.track_color1);
            trackColor2Image = view.findViewById(R.id.track_color2);
            trackColor3Image = view.findViewById(R.id.track_color3);
            trackColor4Image = view.findViewById(R.id.track_color4);
            trackColor5Image = view.findViewById(R.id.track_color5);
            agendaSessionLayout = view.findViewById(R.id.linear_agenda_session);
            locationLayout = view.findViewById(R.id.rel_session_location);
            speakerLayout = view.findViewById(R.id.rel_session_speaker);
            tagContainer = view.findViewById(R.id.tag_container);
            circleLayout = view.findViewById(R.id.linear_circle);
            sideLine = view.findViewById(R.id.side_line);
            meetingImage = view.findViewById(R.id.meeting_image);
            speakerImage = view.findViewById(R.id.iv_session_speaker);
            locationImage = view.findViewById(R.id.iv_session_location);

            ViewUtils.applyTypeface(nameText);
            ViewUtils.setTextColor(R.id.tv_session_name, LocalizedStrings.getColor("textcolor"), view);

            ViewUtils.applyTypeface(premiumExtraLineText);
            ViewUtils.setTextColor(R.id.tv_session_premium_extra_line, LocalizedStrings.getColor("textcolor"), view);

            ViewUtils.applyTypeface(dateAndTimeText);
            ViewUtils.setTextColor(R.id.tv_session_date_and_time, LocalizedStrings.getColor("textcolor"), view);

            ViewUtils.applyTypeface(locationText);
            ViewUtils.setTextColor(R.id.tv_session_location, LocalizedStrings.getColor("textcolor"), view);

            ViewUtils.applyTypeface(speakersText);
            ViewUtils.setTextColor(R.id.tv_session_speakers, LocalizedStrings.getColor("textcolor"), view);

            // Each row gets its own circles, so one row's colours do not show in another.
            for (ImageView circle : new ImageView[]{trackColor1Image, trackColor2Image, trackColor3Image, trackColor4Image, trackColor5Image}) {
                circle.getDrawable().mutate();
            }

            // The circle images must hold LayerDrawables with a track_circle layer; otherwise the
            // casts fail.
            LayerDrawable circleDrawable1 = (LayerDrawable) trackColor1Image.getDrawable();
            LayerDrawable circleDrawable2 = (LayerDrawable) trackColor2Image.getDrawable();
            LayerDrawable circleDrawable3 = (LayerDrawable) trackColor3Image.getDrawable();
            LayerDrawable circleDrawable4 = (LayerDrawable) trackColor4Image.getDrawable();
            LayerDrawable circleDrawable5 = (LayerDrawable) trackColor5Image.getDrawable();

            trackCircle1 = (GradientDrawable) circleDrawable1.findDrawableByLayerId(R.id.track_circle);
            trackCircle2 = (GradientDrawable) circleDrawable2.findDrawableByLayerId(R.id.track_circle);
            trackCircle3 = (GradientDrawable) circleDrawable3.findDrawableByLayerId(R.id.track_circle);
            trackCircle4 = (GradientDrawable) circleDrawable4.findDrawableByLayerId(R.id.track_circle);
            trackCircle5 = (GradientDrawable) circleDrawable5.findDrawableByLayerId(R.id.track_circle);
        }

        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }

        /**
         * Shows the location row with the given text; hideLocation removes the row from the
         * layout.
         */
        public void showLocation(String location) {
            locationLayout.setVisibility(View.VISIBLE);
            locationText.setText(location);
        }
    }
}
