package app.agenda;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.dasdvswewpowieq_2;
import api.DataLoader;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ConfbagButton;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogUtils;
import com.melvovio.app.views.SessionDialog;
import com.melvovio.app79247924.R;
import database.Database;
import holders.ViewHolder;
import java.util.ArrayList;
import java.util.List;
import localization.LocalizedStrings;
import polls.AdapterListener;
import polls.AgendaListener;
import user.UserSession;

public class SessionDetailFragment extends BaseFragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AdapterListener {
    private SessionLoadTask sessionLoadTask;

    ViewHolder viewModel;
    Cell calendarCell;
    private Cell actionCell;
    private LinearLayout contentLayout;
    private LinearLayout tagContainer;
    LinearLayout actionContainer;
    private ImageView headerImage;
    private TextView titleView;
    private TextView subtitleView;
    private ProgressBar progressBar;

    private String eventId;
    private volatile String sessionId;
    private volatile String eventUrl;
    private String title;
    private String startTime;
    private String endTime;

    private int labelTextColor;
    private int stateColor;

    private boolean agendaView;
    private boolean isInAgenda;
    private boolean isLoading;

    private boolean hasDetails;
    private boolean isCreated;
    private boolean needsRefresh;
    private boolean displayQuestions;
    private String registrantRoles = Constants.ROLE_DEFAULT;

    private ConfbagButton confbagButton;
    private String allowSessionRatings = "";
    private String allowSessionReviews = "";
    private ProgressDialog loadingDialog;

    DataRow session;
    private DataRow chatSession;
    private List<PollObject> pollObjects = new ArrayList<>();
    private RecyclerView recyclerView;
    private AgendaListener agendaListener;
    private boolean actionPending = false;

    View rootView;
    private int dangerColor = Color.rgb(231, 76, 60);
    private int warningColor = Color.rgb(243, 156, 18);
    private int successColor = Color.rgb(46, 204, 113);
    /**
     * Closes the loading dialog, then restarts the host activity with the same intent that
     * launched it. Nothing happens if the fragment is detached or the activity has no intent.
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
            // Returning true marks the message as fully handled.
            return true;
        }
    });
    /**
     * Expects the text under "registrationErrorMessage" in the message data. Pressing OK closes
     * the dialog and then restarts the activity through finishHandler.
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
     * Reloads the session first, so the unread count is read after the refresh. A missing count
     * counts as 0, and a non-numeric count makes Integer.parseInt throw.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SessionDetailFragment.loadSession(SessionDetailFragment.this);
            if (chatSession != null) {
                if (chatSession.has("unreadcount")) {
                    setSelectedIndex(Integer.parseInt(chatSession.getOrDefault("unreadcount", "0")));
                }
            }
        }
    };

    /**
     * responseId is a view id. Only R.id.accept counts as accepting; any other id declines, both
     * in the request and in the local status.
     */
    private void submitRsvp(final int responseId) {
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage(LocalizedStrings.getString("general_alert_message_loading"));
        // Not cancelable, so the user cannot act again while the request is pending. Each callback
        // path dismisses it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        DataLoader.respondToMeeting(getActivity(), new DataLoader.RequestCallback() {

            @Override
            public void onSuccess() {
                String meetingstatus;
                if (responseId == R.id.accept) {
                    meetingstatus = "confirmed";
                } else {
                    meetingstatus = "declined";
                }
                // Mirrors the answer into the local persprog row for this session and attendee, so
                // the resets below already show the new status.
                ContentValues values = new ContentValues();
                values.put("meetingstatus", meetingstatus);
                Database.update("persprog", values, "sessionid = " + sessionId + " AND attendeeid = " + UserSession.getAttendeeId(getContext()));

                SessionDetailFragment.resetViews(SessionDetailFragment.this);
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                if (meetingstatus.equalsIgnoreCase("confirmed")) {
                    Analytics.INSTANCE.trackEvent("acceptmeeting", "session", sessionId);

                } else {
                    Analytics.INSTANCE.trackEvent("declinemeeting", "session", sessionId);

                }
                // Hides the accept and decline buttons once the answer is stored, so it cannot be
                // sent a second time.
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
            }

            @Override
            public void onError(String errorResponse) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                // Shows the server's error text as returned. The confirmation buttons stay visible
                // so the user can retry.
                DialogUtils.showAlert(getActivity(), false, "", errorResponse);
            }

        }, sessionId, responseId == R.id.accept);
    }

    /**
     * Adds one question cell, but only when the session's allowQandA is exactly "1". reverse picks
     * the agenda-style cell and icon over the plain one.
     */
    private void setupQuestionAction(boolean reverse) {
        if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {
            DataRow userInfo = UserSession.getUserInfo(getActivity());
            DataRow registrantInfo = Database.getRow("registrant", "id", userInfo.get("id"));
            registrantRoles = registrantInfo.getOrDefault("reg_roles", "");
            boolean privilegedRole = false;
            if (StringUtils.isEmpty(registrantRoles)) {
                registrantRoles = Constants.ROLE_DEFAULT;
            } else {
                // Only the first role in a comma-separated list is used. For example,
                // "speaker,moderator" becomes "speaker".
                String[] roles = registrantRoles.split(",");
                if (roles != null) {
                    registrantRoles = roles[0];
                }
            }

            // A speaker only keeps the speaker role for sessions they speak at
            if (registrantRoles.equalsIgnoreCase(Constants.ROLE_SPEAKER)) {
                String registrantId = UserSession.getRegistrantId(getActivity());
                List<DataRow> speakers = Database.query("SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id " +
                        "WHERE speaker_session.sessionid = " + session.get("id") + " AND speakers.registrantid= " + registrantId);

                if (speakers == null || speakers.isEmpty()) {
                    registrantRoles = Constants.ROLE_DEFAULT;
                }
            }

            // If allowanonymous is absent it counts as "0", so anonymous asking is off unless the
            // settings enable it.
            final DataRow questionSettings = Database.getRow("questionsettings", "eventid", session.get("eventid"));
            String allowQuestionsAnonymously = questionSettings.getString("allowanonymous", "0", false);
            final boolean anonymousAllowed = allowQuestionsAnonymously.equalsIgnoreCase("1");

            // displayQuestions is a field and is only written here for default-role users whose
            // settings have the key. Otherwise it keeps its earlier value.
            if (Constants.ROLE_DEFAULT.equals(registrantRoles)) {
                if (questionSettings.has("displayquestions")) {
                    displayQuestions = questionSettings.get("displayquestions").equalsIgnoreCase("1");
                }
            } else {
                privilegedRole = true;
            }
            // Default-role users who may not see other questions get a single ask form, titled by
            // the type-102 launcher row. Everyone else opens the full question list.
            if (!displayQuestions && !privilegedRole) {
                final DataRow MOD102 = Database.getRow("launchers", "moduletypeid", "102");
                View.OnClickListener askAnonymousQuestion = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.INSTANCE.trackEvent("askaquestion", "session", sessionId);
                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.get("eventid"));
                        // Passes the anonymous flag on, so the ask screen can offer anonymous
                        // posting only when the event allows it.
                        intent.putExtra("anonymous", anonymousAllowed);

                        Navigator.open(getActivity(), intent, Navigator.ASK_QUESTION, session.get("name"));
                    }
                };

                View anchor;
                if (reverse) {
                    anchor = ViewUtils.addAgendaActionCell(rootView, MOD102.get("title"), askAnonymousQuestion,
                            ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_question_agenda, LocalizedStrings.getColor("actionImageOverlayColor")));
                } else {
                    anchor = ViewUtils.addActionCell(rootView, MOD102.get("title"), askAnonymousQuestion,
                            ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_question, LocalizedStrings.getColor("actionImageOverlayColor")));
                }

                anchor.setBackgroundDrawable(ViewUtils.getCellBackground());
            } else {
                View.OnClickListener askQuestion = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.INSTANCE.trackEvent("askaquestion", "session", sessionId);
                        Intent intent = new Intent();
                        intent.putExtra("sessionid", sessionId);
                        intent.putExtra("eventid", session.get("eventid"));
                        intent.putExtra("sessionname", session.get("name"));
                        Navigator.open(getActivity(), intent, Navigator.QUESTIONS, session.get("name"));
                    }
                };

                String questionText = LocalizedStrings.getString(Constants.KEY_ASK_QUESTION);
                View anchor;
                if (reverse) {
                    anchor =
                            ViewUtils.addAgendaActionCell(rootView, questionText, askQuestion,
                                    ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_question_agenda, LocalizedStrings.getColor("actionImageOverlayColor")));

                } else {
                    anchor =
                            ViewUtils.addActionCell(rootView, questionText, askQuestion,
                                    ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_question, LocalizedStrings.getColor("actionImageOverlayColor")));

                }
                anchor.setBackgroundDrawable(ViewUtils.getCellBackground());
            }
        }
    }

    /**
     * Builds a horizontally scrolling list of the session's polls below a thin divider, inside a
     * new container added to the root view.
     */
    private void setupSpeakerList() {
        pollObjects = loadPolls();

        recyclerView = new RecyclerView(getActivity());
        ViewGroup.MarginLayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        recyclerView.setLayoutParams(params);
        // The margin is set after setLayoutParams, but on the same params object, so it still
        // takes effect on the next layout pass.
        params.setMargins(0, 0, 0, 12);
        recyclerView.setHasFixedSize(true);

        final dasdvswewpowieq_2 horizontalSnapHelper = new dasdvswewpowieq_2();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.B0(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setPadding(8, 0, 8, 0);

        View dividerView = new View(getActivity());

        // The divider is 1dp high with a 2dp gap below. It is the only size here converted from
        // dp; the other margins and padding are raw pixels.
        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1));
        dividerParams.setMargins(0, 0, 0, ViewUtils.dpToPx(2));
        dividerView.setLayoutParams(dividerParams);
        dividerView.setBackgroundColor(Color.parseColor("#f4f6f8"));

        LinearLayout container = ViewUtils.addContainer(rootView);
        LinearLayout.LayoutParams containerParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(12, 6, 12, 6);
        container.setLayoutParams(containerParams);

        container.addView(dividerView);
        container.addView(recyclerView);
        // The adapter shares the pollObjects list just loaded, so it must be created after
        // loadPolls.
        agendaListener = new AgendaListener(pollObjects, this, getActivity(), "10", true);
        horizontalSnapHelper.ergbrbfbfbbbbfb(recyclerView);

        recyclerView.uropiwpdzxcmvxn(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Stopped
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    layoutManager.c1();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Scroll right or Scroll left
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.c1();
                // The adapter is told about every scroll step, not only when scrolling stops.
                agendaListener.onListScrolled();
            }
        });

        // The adapter is attached last, after the layout manager, snapping and scroll listener are
        // in place.
        recyclerView.setAdapter(agendaListener);
    }

    /**
     * A flag counts as enabled unless it is empty or "0" in any case. For example, "1" and "yes"
     * give true, while "" and "0" give false. A null value throws inside the try and also gives
     * false.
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

}
