/*
 * Shows a form for writing a question, optionally addressed to a speaker, and submits it through a
 * loader. onCreateView reads the speaker, event and session ids and the anonymous-option flag from
 * the arguments, binds and styles the views, then loadSpeakers either fixes the given speaker or
 * starts loader 10002 to query the speaker list. Tapping the send menu item runs the checks in
 * onOptionsItemSelected, after which sendQuestion builds name-value pairs and runs loader 10001.
 * onLoadFinished routes each result by loader id: a speaker list fills the picker, while a
 * successful send posts message 2 to the handler, which closes the screen.
 */
package questions;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TextFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app79247924.R;

import database.Database;
import localization.LocalizedStrings;
import session.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to allow user to add a question to the question list
 */

public class AddQuestionFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object> {

    /**
     * Inflated layout, kept so every Snackbar has a parent view; cleared in onDestroyView along
     * with the other view fields.
     */
    private View rootView;
    private TextView nameLabel, companyLabel, questionerNameText;
    private EditText questionInput, nameInput, companyInput;
    private ImageView anonymousCheckbox, arrowDown;
    private RelativeLayout speakersLayout, anonymousLayout, dataInputLayout, detailLayout;
    /**
     * Row read straight from the database when a speakerid argument is given; no list query runs
     * in that case.
     */
    private DataRow speaker = null;
    /**
     * Copied from the "anonymous" argument; decides whether the anonymous checkbox row is shown
     * and whether the second set of name and company checks runs on send.
     */
    private boolean showAnonymousOption = false;
    /**
     * Set only by updateVisibility while logged out: true when not anonymous, which makes the
     * typed name and company both required and sent. Stays false whenever the user is logged in.
     */
    private boolean hasNameFields;
    /**
     * anonymous mirrors the checkbox; submitting blocks a repeat send until a failed response
     * clears it; analyticsSent limits tracking to one event per send attempt and is reset on each
     * tap of send.
     */
    private boolean anonymous, submitting, loggedIn, analyticsSent;
    private String speakerId, eventId, sessionId;
    /**
     * Speakers for the picker, replaced by each loader 10002 result; when it holds more than one
     * speaker a placeholder row sits at index 0.
     */
    private List<DataRow> speakers = new ArrayList<>();
    /**
     * Speaker the question is addressed to; it may be the placeholder row, which sendQuestion
     * recognises by its name and leaves out of the request.
     */
    private DataRow selectedSpeaker;
    private TextView speakerNameView;
    /**
     * Kept so a tap on a row in SpeakerViewHolder can dismiss the open dialog.
     */
    private Dialog speakerDialog;
    /**
     * Created without a looper argument, so it runs on the thread that built the fragment;
     * onLoadFinished sends message 2 here on a successful send, and that is the only code path
     * that closes the screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                dismissAfterSend(AddQuestionFragment.this);
            }
        }
    };

    // close the screen
    private void closeScreen() {
        // Uses the activity's back handling, so leaving after a send behaves the same as a back
        // press.
        getActivity().onBackPressed();
    }

    /**
     * Called from the handler with the enclosing fragment instance.
     */
    static void dismissAfterSend(AddQuestionFragment fragment) {
        fragment.closeScreen();
    }

    // bind the views
    private void bindViews(View view) {
        // loggedIn must already be set when this runs, as onCreateView does, because the header
        // fill at the end depends on it.
        final RoundedImageView imageViewAttendee = view.findViewById(R.id.rounded_image_attendee);
        imageViewAttendee.setContentDescription("general_label_image");
        final TextView textViewAttendeeName = view.findViewById(R.id.tv_name_attendee);
        final TextView textViewAttendeeCompanyName = view.findViewById(R.id.tv_company_name_attendee);
        nameInput = view.findViewById(R.id.et_name_attendee);
        companyInput = view.findViewById(R.id.et_company_attendee);
        anonymousCheckbox = view.findViewById(R.id.image_button_checked_anonymous);
        arrowDown = view.findViewById(R.id.iv_arrow_down);
        speakerNameView = view.findViewById(R.id.tv_speaker_name);
        dataInputLayout = view.findViewById(R.id.rel_attendee_data_input);
        detailLayout = view.findViewById(R.id.rel_attendee_detail);
        final TextView profileInitialText = view.findViewById(R.id.tv_profile_initial);


        anonymousLayout = view.findViewById(R.id.rel_attendee_anonynmous);
        nameLabel = view.findViewById(R.id.tv_label_name);
        companyLabel = view.findViewById(R.id.tv_label_company);
        TextView speakerLabel = view.findViewById(R.id.tv_speaker);
        TextView anonymousLabel = view.findViewById(R.id.tv_post_question_anonymously);
        questionInput = view.findViewById(R.id.tv_question);
        speakersLayout = view.findViewById(R.id.rel_show_speakers);
        questionerNameText = view.findViewById(R.id.tv_questioner_name_center);

        ViewUtils.applyFont(textViewAttendeeName);
        ViewUtils.applyFont(textViewAttendeeCompanyName);
        ViewUtils.applyFont(nameInput);
        ViewUtils.applyFont(companyInput);
        ViewUtils.applyFont(speakerNameView);
        ViewUtils.applyFont(nameLabel);
        ViewUtils.applyFont(companyLabel);
        ViewUtils.applyFont(speakerLabel);
        ViewUtils.applyFont(anonymousLabel);
        ViewUtils.applyFont(questionInput);
        ViewUtils.applyFont(questionerNameText);

        // Every text view gets the same "textcolor" value from LocalizedStrings.
        ViewUtils.setTextColor(R.id.tv_name_attendee, (LocalizedStrings.getColor(("textcolor"))), view);
        ViewUtils.setTextColor(R.id.tv_company_name_attendee, (LocalizedStrings.getColor(("textcolor"))), view);
        ViewUtils.setTextColor(R.id.et_name_attendee, (LocalizedStrings.getColor(("textcolor"))), view);
        ViewUtils.setTextColor(R.id.et_company_attendee, (LocalizedStrings.getColor(("textcolor"))), view);
        ViewUtils.setTextColor(R.id.tv_speaker_name, (LocalizedStrings.getColor(("textcolor"))), view);
        ViewUtils.setTextColor(R.id.tv_label_name, (LocalizedStrings.getColor(("textcolor"))), view);
        ViewUtils.setTextColor(R.id.tv_label_company, (LocalizedStrings.getColor(("textcolor"))), view);
        ViewUtils.setTextColor(R.id.tv_post_question_anonymously, (LocalizedStrings.getColor(("textcolor"))), view);
        ViewUtils.setTextColor(R.id.tv_question, (LocalizedStrings.getColor(("textcolor"))), view);
        ViewUtils.setTextColor(R.id.tv_questioner_name_center, (LocalizedStrings.getColor(("textcolor"))), view);

        nameLabel.setText((LocalizedStrings.getString(Constants.LABEL_NAME)));
        companyLabel.setText((LocalizedStrings.getString(Constants.LABEL_COMPANY)));
        speakerLabel.setText((LocalizedStrings.getString(Constants.LABEL_SPEAKER)));
        anonymousLabel.setText(LocalizedStrings.getString(Constants.LABEL_POST_ANONYMOUSLY));
        questionInput.setHint(LocalizedStrings.getString(Constants.HINT_QUESTION));

        view.setBackgroundColor(Color.TRANSPARENT);

        // The fragment handles clicks for the checkbox and the arrow itself; onClick tells them
        // apart by view id.
        anonymousCheckbox.setOnClickListener(this);
        arrowDown.setOnClickListener(this);
        arrowDown.setContentDescription("general_action_filter");

        if (loggedIn) {
            // fill in name and company
            final DataRow attendee = UserSession.getCurrentUser(getActivity());
            // With an image URL the picture is loaded and initials are only a fallback; without
            // one the initials show at once.
            if (attendee.has("imageurl")) {

                ImageLoader.RequestListener requestListener = new ImageLoader.RequestListener() {
                    @Override
                    public void onLoaded() {

                    }

                    @Override
                    public void onLoadFailed() {
                        // On load failure the picture is hidden and replaced by the initial of
                        // firstname followed by the initial of name.
                        imageViewAttendee.setVisibility(View.GONE);
                        profileInitialText.setVisibility(View.VISIBLE);

                        profileInitialText.setText(TextFormatter.getInitial(attendee.get("firstname")) +
                                TextFormatter.getInitial(attendee.get("name")));
                    }
                };
                ImageLoader.load(attendee.get("imageurl"), imageViewAttendee, requestListener);
            } else {
                imageViewAttendee.setVisibility(View.GONE);
                profileInitialText.setVisibility(View.VISIBLE);
                profileInitialText.setText(TextFormatter.getInitial(attendee.get("firstname")) +
                        TextFormatter.getInitial(attendee.get("name")));

            }
            textViewAttendeeName.setText(attendee.getOrDefault("firstname", "") + " " + attendee.getOrDefault("name", ""));
            // getOrDefault turns missing parts into empty strings, so name is never null; with
            // both parts missing it is a single space, which trims to empty and skips the block
            // below.
            String name = attendee.getOrDefault("firstname", "") + " " + attendee.getOrDefault("name", "");


            // With a company, name and company show on two lines; without one, both lines hide and
            // the name moves to the centered text view.
            if (name != null && name.trim().length() > 0) {
                textViewAttendeeName.setVisibility(View.VISIBLE);
                textViewAttendeeCompanyName.setVisibility(View.VISIBLE);
                textViewAttendeeName.setText(name);
                questionerNameText.setVisibility(View.GONE);
                if (attendee.has("company")) {
                    textViewAttendeeCompanyName.setText(attendee.get("company"));
                } else {
                    textViewAttendeeName.setVisibility(View.GONE);
                    textViewAttendeeCompanyName.setVisibility(View.GONE);
                    questionerNameText.setVisibility(View.VISIBLE);
                    questionerNameText.setText(name);
                }
            }

        }
    }

    private void loadSpeakers() {
        // Runs first so the layouts, labels and hasNameFields are set before any speaker data
        // arrives.
        updateVisibility();
        if (speakerId != null) {
            // A fixed speaker needs no choice, so the arrow is hidden and the dialog can never
            // open.
            speaker = Database.getRow("speakers", "id", speakerId);
            selectedSpeaker = speaker;
            speakerNameView.setText(StringUtils.fullName(speaker.get("firstname"), speaker.get("name")));
            arrowDown.setVisibility(View.GONE);
        } else {

            String query;
            // Both queries keep only speakers with allowQandA = 1; the session query joins
            // speaker_session and sorts by last then first name ignoring case, while the event
            // query filters on eventid.
            if (sessionId != null) {
                query = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speakers.allowQandA = 1 AND speaker_session.sessionid = " + sessionId + " ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE";
            } else {
                query = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND eventid= " + this.eventId;
            }

            // The query is wrapped in a request object and passed to loader 10002 through the
            // bundle; onCreateLoader unpacks it under the same key.
            QuestionRequestObject qro = new QuestionRequestObject(query);
            AsyncInputOperations operations = new AsyncInputOperations(10002, qro);
            Bundle bundle = new Bundle();
            bundle.putParcelable("addQuestionRequestObject", operations);
            // restartLoader replaces any earlier loader with this id so the new query runs, and
            // forceLoad starts it right away; the rows arrive in onLoadFinished case 10002.
            getActivity().getSupportLoaderManager().restartLoader(10002, bundle, this).forceLoad();
        }
    }

    /**
     * Api call to send question to server
     */
    private void sendQuestion(String message) {
        DateFormatter.getCurrentTimestamp();

        // Pairs sent to the server: eventid always, then sessionid, speakerid, description,
        // anonymous and registrant fields as the branches below allow.
        List<ParcelableNameValuePair> questionDataPairs = new ArrayList<>();
        questionDataPairs.add(new ParcelableNameValuePair("eventid", this.eventId));
        if (sessionId != null) {
            questionDataPairs.add(new ParcelableNameValuePair("sessionid", sessionId));
            // At most one tracking event per send: a session event wins, and the speaker event
            // below is only tracked when there is no session.
            if (!analyticsSent) {
                Analytics.instance.trackEvent("addquestion", "session", sessionId);
                analyticsSent = true;
            }
        }
        // The placeholder row is detected by its full name matching the placeholder label,
        // ignoring case; in that case no speakerid pair is added.
        if (selectedSpeaker != null && !StringUtils.fullName(selectedSpeaker.get("firstname"),
                selectedSpeaker.get("name")).equalsIgnoreCase(LocalizedStrings.getString(Constants.LABEL_SPEAKER_PLACEHOLDER))) {
            questionDataPairs.add(new ParcelableNameValuePair("speakerid", selectedSpeaker.get("id")));
            if (sessionId == null && !analyticsSent) {
                Analytics.instance.trackEvent("addquestion", "speaker", selectedSpeaker.get("id"));
                analyticsSent = true;
            }
        }
        // The trimmed text from onOptionsItemSelected is passed through StringUtils.toRequestValue
        // before it is sent.
        questionDataPairs.add(new ParcelableNameValuePair("description", StringUtils.toRequestValue(message)));
        questionDataPairs.add(new ParcelableNameValuePair("anonymous", anonymous ? "1" : "0"));

        // The session is refreshed before the current user is read for the registrant fields
        // below.
        UserSession.refresh(getContext());
        DataRow attendee = UserSession.getCurrentUser(getActivity());
        // Not anonymous sends only the registrant id; anonymous sends the id plus the stored name
        // and company as askbyname and askbycompany. Both need a user with a non-empty id.
        if (!anonymous) {
            if (attendee != null && !StringUtils.isEmpty(attendee.get("id"))) {
                questionDataPairs.add(new ParcelableNameValuePair("registrant", attendee.get("id")));
            }
        } else {
            if (attendee != null && !StringUtils.isEmpty(attendee.get("id"))) {
                questionDataPairs.add(new ParcelableNameValuePair("registrant", attendee.get("id")));
                questionDataPairs.add(new ParcelableNameValuePair("askbyname", attendee.get("name")));
                questionDataPairs.add(new ParcelableNameValuePair("askbycompany", attendee.get("company")));
            }
        }

        // Only while logged out and not anonymous: the typed name and company are sent trimmed,
        // each only when not empty.
        if (hasNameFields) {
            if (nameInput.getText() != null && !StringUtils.isEmpty(nameInput.getText().toString())) {
                questionDataPairs.add(new ParcelableNameValuePair("askbyname", nameInput.getText().toString().trim()));
            }
            if (companyInput.getText() != null && !StringUtils.isEmpty(companyInput.getText().toString())) {
                questionDataPairs.add(new ParcelableNameValuePair("askbycompany", companyInput.getText().toString().trim()));
            }

        }
        QuestionRequestObject qro = new QuestionRequestObject(questionDataPairs, false);
        AsyncInputOperations operations = new AsyncInputOperations(10001, qro);

        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);
        // The first send uses initLoader; later sends, such as a retry after a failure, use
        // restartLoader so the new bundle and pairs are used instead of the earlier loader.
        Loader loader = getActivity().getSupportLoaderManager().getLoader(10001);
        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10001, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10001, bundle, this).forceLoad();
        }

    }

    private void updateVisibility() {
        // Logged out shows the input fields in place of the profile header; the checkbox state
        // picks normal or anonymous labels and sets hasNameFields. Logged in only swaps the
        // layouts and leaves hasNameFields untouched.
        if (!loggedIn) {
            detailLayout.setVisibility(View.GONE);
            dataInputLayout.setVisibility(View.VISIBLE);
            if (!anonymous) {
                nameLabel.setText(LocalizedStrings.getString(Constants.LABEL_NAME));
                companyLabel.setText(LocalizedStrings.getString(Constants.LABEL_COMPANY));
                hasNameFields = true;
            } else {
                nameLabel.setText(LocalizedStrings.getString(Constants.LABEL_NAME_ANONYMOUS));
                companyLabel.setText(LocalizedStrings.getString(Constants.LABEL_COMPANY_ANONYMOUS));
                hasNameFields = false;
            }
        } else {
            detailLayout.setVisibility(View.VISIBLE);
            dataInputLayout.setVisibility(View.GONE);
        }
        // The anonymous row appears only when the fragment's arguments allow it.
        if (!showAnonymousOption) {
            anonymousLayout.setVisibility(View.GONE);
        } else {
            anonymousLayout.setVisibility(View.VISIBLE);
        }

    }

    private void showSpeakerDialog() {

        // A new dialog is built on each open and stored in the field so a row tap can dismiss it.
        speakerDialog = new Dialog(getActivity());
        speakerDialog.setTitle((LocalizedStrings.getString(Constants.TITLE_SPEAKER_DIALOG)));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View speakerDialogView = inflater.inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(speakerDialogView);

        speakerDialog.setCancelable(true);
        RecyclerView speakerRecyclerView = speakerDialog.findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        speakerRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerDecoration = new DividerItemDecoration(speakerRecyclerView.getContext(),
                layoutManager.getOrientation());
        // A 2 by 2 rectangle in the "cellSeparator" color; for a vertical list
        // DividerItemDecoration draws it at its intrinsic height, giving 2-pixel lines.
        GradientDrawable divider = new GradientDrawable();
        divider.setSize(2, 2);
        divider.setShape(GradientDrawable.RECTANGLE);
        divider.setColor(LocalizedStrings.getColor("cellSeparator"));
        dividerDecoration.setDrawable(divider);
        speakerRecyclerView.addItemDecoration(dividerDecoration);
        // The adapter gets the current speakers list, including the placeholder at index 0 when
        // there are several speakers.
        SpeakerAdapter speakerAdapter = new SpeakerAdapter(speakers);
        speakerRecyclerView.setAdapter(speakerAdapter);
        speakerDialog.show();
    }

    // fragment lifecycle methods below

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, so the send item appears.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments bundle must be present; speakerid, eventid and sessionid may be absent and
        // come back null, which steers loadSpeakers and sendQuestion.
        rootView = inflater.inflate(R.layout.fragment_add_question, null, false);
        Bundle args = getArguments();
        speakerId = args.getString("speakerid");
        eventId = args.getString("eventid");
        sessionId = args.getString("sessionid");
        // getBoolean returns false when the key is missing, so the anonymous row stays hidden by
        // default.
        showAnonymousOption = args.getBoolean("anonymous");
        // Read once here, before bindViews and loadSpeakers use it; it is not updated later while
        // the view exists.
        loggedIn = UserSession.isLoggedIn(getActivity());
        bindViews(rootView);
        loadSpeakers();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item id 9000 is the one onOptionsItemSelected checks to start a send.
        menu.add(Menu.NONE, 9000, 0, LocalizedStrings.getString(Constants.ACTION_SEND)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped so the fragment does not keep the destroyed view tree alive.
        questionInput = null;
        companyInput = null;
        nameInput = null;
        anonymousCheckbox = null;
        arrowDown = null;
        detailLayout = null;
        speakersLayout = null;
        anonymousLayout = null;
        dataInputLayout = null;
        companyLabel = null;
        nameLabel = null;
        speakerNameView = null;
        questionerNameText = null;
        speakerDialog = null;
        rootView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only item 9000 sends, and not while an earlier send is still in flight.
        if (id == 9000 && !submitting) {
            // Reset so this attempt can track one analytics event in sendQuestion.
            analyticsSent = false;
            if (NetworkUtils.isOnline(getActivity())) {
                String message = questionInput.getText().toString().trim();

                // Each missing field shows its own message and returns without sending: both
                // empty, then name only, then company only, all checked after trimming.
                if (hasNameFields) {
                    if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, LocalizedStrings.getString(Constants.ERROR_NAME_AND_COMPANY_MISSING), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    } else if (nameInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, LocalizedStrings.getString(Constants.ERROR_NAME_MISSING), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    } else if (companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, LocalizedStrings.getString(Constants.ERROR_COMPANY_MISSING), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                }
                // Runs when the anonymous option is offered, the box is unchecked and the input
                // fields are visible, that is while logged out.
                if (!anonymous && showAnonymousOption && dataInputLayout.getVisibility() == View.VISIBLE) {
                    if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, LocalizedStrings.getString(Constants.ERROR_DETAILS_REQUIRED),
                                Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    } else if (nameInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, LocalizedStrings.getString(Constants.ERROR_NAME_MISSING), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    } else if (companyInput.getText().toString().trim().length() == 0) {
                        Snackbar.make(rootView, LocalizedStrings.getString(Constants.ERROR_COMPANY_MISSING), Snackbar.LENGTH_LONG).show();
                        return super.onOptionsItemSelected(item);
                    }
                }

                // submitting is set before the request starts; an empty question shows an error
                // and leaves it false.
                if (message.length() > 0) {
                    submitting = true;
                    sendQuestion(message);
                } else {
                    Snackbar.make(rootView, LocalizedStrings.getString(Constants.ERROR_QUESTION_EMPTY), Snackbar.LENGTH_LONG).show();
                }
            } else {
                // Offline shows a connection error and sends nothing.
                Snackbar.make(rootView, LocalizedStrings.getString(Constants.ERROR_NO_CONNECTION), Snackbar.LENGTH_LONG).show();
            }
        }
        // Every path, including the early returns above, ends by calling the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Object> onCreateLoader(int i, Bundle bundle) {

        // Without a bundle the loader gets null operations.
        AsyncInputOperations operations = null;
        if (bundle != null) {
            operations = bundle.getParcelable("addQuestionRequestObject");
        }

        // Both loader ids use the same loader type; the operations object carries the id and
        // request that tell them apart.
        return new QuestionLoader<>(getActivity(), new QuestionRequestSender(getActivity()), operations);

    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object requestResponse) {
        // Both default to empty; if getString throws, any value not yet read keeps its empty
        // default, so the check below decides from what was parsed.
        String status = "", error = "";
        switch (loader.getId()) {
            case 10001:
                if (requestResponse != null) {
                    JSONObject response = (JSONObject) requestResponse;
                    try {
                        status = response.getString("status");
                        error = response.getString("error");
                    } catch (JSONException e) {
                        submitting = false;
                        Logger.instance.log("TC : ADD_QUESTION",
                                "Error while parsing response of send question ");
                    }
                    // Success needs status "200" and an empty error; submitting stays true so no
                    // second send can start before the handler closes the screen.
                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                        handler.sendEmptyMessage(2);
                    } else {
                        // Clearing submitting allows a retry, and the server's error text is
                        // shown.
                        submitting = false;
                        Snackbar.make(rootView, error, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case 10002:
                if (requestResponse != null) {
                    // Copied into a new list so inserting the placeholder does not change the list
                    // the loader returned.
                    speakers = new ArrayList<>((ArrayList<DataRow>) requestResponse);

                    // No speakers hides the whole picker row; exactly one hides the arrow because
                    // there is nothing to choose.
                    if (speakers.size() == 0) {
                        speakersLayout.setVisibility(View.GONE);
                    } else if (speakers.size() == 1) {
                        arrowDown.setVisibility(View.GONE);
                    }

                    if (speakers.size() > 0) {
                        // The first speaker is preselected. With more than one, a placeholder is
                        // inserted and selected instead: for example 3 rows become 4, index 0
                        // shows the label, and sendQuestion then omits speakerid unless a real
                        // speaker is picked.
                        selectedSpeaker = speakers.get(0);
                        String speakerName = StringUtils.fullName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name"));
                        speakerNameView.setText(speakerName);
                        if (speakers.size() > 1) {
                            // placeholder entry shown first when there are several speakers
                            DataRow dataRow = new DataRow();
                            String label = LocalizedStrings.getString(Constants.LABEL_SPEAKER_PLACEHOLDER);
                            dataRow.values.put("name", label);
                            speakers.add(0, dataRow);
                            selectedSpeaker = speakers.get(0);
                            speakerNameView.setText(label);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Below API 24 the one-argument Html.fromHtml is used; from 24 on, the form with
        // FROM_HTML_MODE_LEGACY is used.
        if (Build.VERSION.SDK_INT < 24) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml((getTitle())));
        } else {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getTitle(), Html.FROM_HTML_MODE_LEGACY));
        }
    }


    @Override
    public void onClick(View v) {
        // Each toggle flips the checkbox image and reruns updateVisibility so the labels and
        // hasNameFields follow the new state.
        switch (v.getId()) {
            case R.id.image_button_checked_anonymous:
                if (!anonymous) {
                    anonymous = true;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_checked);
                    updateVisibility();
                } else {
                    anonymous = false;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                    updateVisibility();
                }
                break;
            case R.id.iv_arrow_down:
                // The dialog opens only when there is a real choice, which matches the arrow being
                // hidden for a single speaker.
                if (speakers.size() > 1)
                    showSpeakerDialog();
                break;
        }

    }

    /**
     * Lists the speakers in the picker dialog, one row per entry in the list it was created with.
     */
    private class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {
        private List<DataRow> speakers;

        SpeakerAdapter(List<DataRow> speakers) {
            this.speakers = speakers;
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View convertView = inflater.inflate(R.layout.dialog_speaker_list_item, viewGroup, false);
            return new SpeakerViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder speakerViewHolder, int i) {
            DataRow speaker = speakers.get(i);
            String speakerName = StringUtils.fullName(speaker.get("firstname"), speaker.get("name"));
            // The full name is parsed as HTML to plain text and then passed through
            // TextFormatter.format before display.
            speakerViewHolder.speakerName.setText(TextFormatter.format((Html.fromHtml(speakerName)).toString()));
        }

        @Override
        public int getItemCount() {
            return speakers.size();
        }

        class SpeakerViewHolder extends RecyclerView.ViewHolder {
            private TextView speakerName;

            SpeakerViewHolder(View view) {
                super(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the tapped row from the fragment's list by adapter position, shows
                        // its name in the form and dismisses the dialog; picking the placeholder
                        // keeps speakerid out of the request.
                        selectedSpeaker = AddQuestionFragment.this.speakers.get(getAdapterPosition());
                        speakerNameView.setText(StringUtils.fullName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name")));
                        speakerDialog.dismiss();
                    }
                });
                speakerName = view.findViewById(R.id.text_view_speaker_name);
                ViewUtils.applyFont(speakerName);


                // Rows use the same "textcolor" value as the form and a transparent background.
                ViewUtils.setTextColor(R.id.text_view_speaker_name, (LocalizedStrings.getColor(("textcolor"))), view);

                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
