package app.agenda;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.modules.agenda.AgendaTimes;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.TimeZoneFormatter;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.StatusLabelView;
import com.melvovio.app79247924.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import listeners.AdapterListener;
import localization.LocalizedStrings;
import resources.ColorLookup;
import user.UserSession;

/**
 * Shows the sessions and meetings of an agenda and handles adding sessions to, or removing them
 * from, the user's agenda from each row.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>, AdapterListener {

    private ImageView agendaStar;

    private boolean isLoading;
    private int selectedPosition;

    /**
     * Set after any star tap that does not return early. The conflict and full-session branches
     * return before reaching it.
     */
    private boolean agendaChanged = false;

    // Binds a session row to its holder: colours, time, location, speakers, agenda star,
    // registration label, track colours and the click handling for adding or removing the session.
    private void bindSession(final SessionViewHolder holder, final DataRow session) {

        holder.nameText.setText(session.get("name"));
        holder.agendaSessionLayout.setAlpha(1);
        // True when the row has no "premium" value. Such rows get a white background and the
        // default text colour.
        if(!(session.get("premium") != null)) {
            holder.premiumExtraLineText.setVisibility(View.GONE);
            holder.agendaSessionLayout.setBackgroundColor(
                    ColorLookup.getColor(getContext(), R.color.white));
            holder.nameText.setTextColor(LocalizedStrings.getColor("textcolor"));
            holder.premiumExtraLineText.setTextColor(LocalizedStrings.getColor("textcolor"));
            holder.dateAndTimeText.setTextColor(LocalizedStrings.getColor("textcolor"));
            holder.locationText.setTextColor(LocalizedStrings.getColor("textcolor"));
            holder.speakersText.setTextColor(LocalizedStrings.getColor("textcolor"));
            holder.speakerImage.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_inline_speaker2, LocalizedStrings.getColor("textcolor")));
            holder.locationImage.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_location_agenda2, LocalizedStrings.getColor("textcolor")));
        } else {
            holder.agendaSessionLayout.setBackgroundColor(LocalizedStrings.getColor("premiumCellBgColor"));
            // Premium rows switch to the premium text colour only when they carry an extra line.
            // Otherwise they keep the default text colour on the premium background.
            if (session.get("extraline") != null) {
                holder.premiumExtraLineText.setVisibility(View.VISIBLE);
                holder.premiumExtraLineText.setText(session.get("extraline"));
                holder.nameText.setTextColor(LocalizedStrings.getColor("premiumCellTextColor"));
                holder.premiumExtraLineText.setTextColor(LocalizedStrings.getColor("premiumCellTextColor"));
                holder.dateAndTimeText.setTextColor(LocalizedStrings.getColor("premiumCellTextColor"));
                holder.locationText.setTextColor(LocalizedStrings.getColor("premiumCellTextColor"));
                holder.speakersText.setTextColor(LocalizedStrings.getColor("premiumCellTextColor"));
                holder.speakerImage.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_inline_speaker1, LocalizedStrings.getColor("premiumCellTextColor")));
                holder.locationImage.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_location_agenda1, LocalizedStrings.getColor("premiumCellTextColor")));
            } else {
                holder.premiumExtraLineText.setVisibility(View.GONE);
                holder.nameText.setTextColor(LocalizedStrings.getColor("textcolor"));
                holder.premiumExtraLineText.setTextColor(LocalizedStrings.getColor("textcolor"));
                holder.dateAndTimeText.setTextColor(LocalizedStrings.getColor("textcolor"));
                holder.locationText.setTextColor(LocalizedStrings.getColor("textcolor"));
                holder.speakersText.setTextColor(LocalizedStrings.getColor("textcolor"));
                holder.speakerImage.setImageDrawable(ViewUtils.tintIcon(getContext(),R.drawable.icon_inline_speaker, LocalizedStrings.getColor("textcolor")));
                holder.locationImage.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_location_agenda, LocalizedStrings.getColor("textcolor")));
            }
        }

        String startTime = session.get("starttime", "");
        String endTime = session.get("endtime", "");

        // Times may use 'h' as the separator. For example "09h30" becomes "09:30" before it is
        // formatted as HH:mm.
        startTime = startTime.replace("h", ":");
        endTime = endTime.replace("h", ":");

        startTime = DateFormatter.formatTime(getContext(), startTime, "HH:mm");
        endTime = DateFormatter.formatTime(getContext(), endTime, "HH:mm");
        String timeString = StringUtils.formatRange(startTime, "-", endTime,
                TimeZoneFormatter.formatTimeZone(EventState.getInstance().getTimeZoneId()));
        holder.dateAndTimeText.setText(timeString);

        // "meeting" defaults to "0", so rows without the key are treated as sessions. Sessions
        // show "locationname" and meetings show "location".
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

        // The star icon depends on both the premium flag and agenda membership. Meetings never
        // show a star.
        if (session.get("meeting", "0").equals("0")) {
            if (session.get("premium") != null && (session.get("ismyagenda")).equalsIgnoreCase("1")) {
                holder.starImage.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_star_agenda_filled1, LocalizedStrings.getColor("premiumCellTextColor")));
                holder.starImage.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
            } else if (session.get("premium") != null && (session.get("ismyagenda")).equalsIgnoreCase("0")) {
                holder.starImage.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_star_agenda, ColorLookup.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
            } else if (session.get("premium") == null && (session.get("ismyagenda")).equalsIgnoreCase("1")) {
                holder.starImage.setImageDrawable(ViewUtils.tintIcon(getContext(),R.drawable.icon_star_agenda_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                holder.starImage.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
            } else if (session.get("premium") == null && (session.get("ismyagenda")).equalsIgnoreCase("0")) {
                holder.starImage.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_star_agenda, ColorLookup.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
            } else {
                holder.starImage.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_star_agenda, ColorLookup.getColor(getContext(), R.color.dark_grey)));
                holder.starImage.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
            }
        } else {
            holder.starImage.setVisibility(View.GONE);
        }

        if (session.get("meeting", "0").equals("0")) {

            // In read-only mode the star is hidden whatever icon was chosen above.
            if (AgendaManager.getInstance().isReadOnly()) {
                holder.starImage.setVisibility(View.GONE);
            } else {
                holder.starImage.setVisibility(View.VISIBLE);
            }
            // Status labels appear only when the session needs registration and registration is
            // enabled for the agenda.
            if (session.get("registrationrequired").equalsIgnoreCase("1") && AgendaManager.getInstance().isRegistrationEnabled()) {

                if (AgendaManager.getInstance().isReadOnly()){
                    holder.tagContainer.setVisibility(View.GONE);
                }else {

                    holder.tagContainer.setVisibility(View.VISIBLE);
                    boolean isFull = session.get("isfull").equalsIgnoreCase("1");
                    boolean isClosed = session.get("isclosed").equalsIgnoreCase("1");
                    boolean isMyAgenda = session.get("ismyagenda").equalsIgnoreCase("1");

                    StatusLabelView statusLabelView;

                    holder.tagContainer.removeAllViews();
                    // Only one label is shown, chosen in this order: full, then closed, then
                    // already in my agenda, then registration required.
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

        // Tapping a row opens its detail screen. Meetings pass isFromAgendaMeeting; sessions pass
        // the agenda flags and their current "ismyagenda" value.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (session.get("meeting", "0").equals("1")) {
                    Intent in = new Intent();
                    in.putExtra("id", session.get("id"));
                    in.putExtra("isFromAgendaMeeting", true);
                    Navigator.openScreen(getContext(), in, Navigator.transition, LocalizedStrings.getString("session_title_detail"), Navigator.Destination.Activity, false);
                } else {
                    Intent in = new Intent();
                    in.putExtra("id", session.get("id"));
                    in.putExtra("isFromAgenda", true);
                    in.putExtra("isChildAgenda", true);
                    in.putExtra("myagenda", session.get("ismyagenda"));
                    Navigator.openScreen(getContext(), in, Navigator.transition, LocalizedStrings.getString("session_title_detail"), Navigator.Destination.Activity, false);

                }
            }
        });

        if(session.get("meeting", "0").equals("0")) {
            final boolean myAgenda = (session.get("ismyagenda")).equalsIgnoreCase("1");
            holder.starImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    refreshLayoutBridge(SessionDetailFragment.this);

                    String sessionDate = session.get("date");
                    String sessionStart = session.get("starttime");
                    String sessionEnd = session.get("endtime");

                    // Precondition: "starttime" and "endtime" must be present and hold a ':' or
                    // 'h' separator. Without one, split yields a single element and index 1
                    // throws. For example "09:30" becomes "09h30", and its minutes part is "30".
                    String startText = sessionStart.replace(":", "h");
                    String startMinutes = startText.split("h")[1];
                    String endText = sessionEnd.replace(":", "h");
                    String endMinutes = endText.split("h")[1];

                    String eventStart = AgendaTimes.normalizeTime(startText, startMinutes);
                    String eventEnd = AgendaTimes.normalizeTime(endText, endMinutes);

                    // True when the session is full. A full session cannot be added and only shows
                    // a message.
                    boolean event = session.get("isfull").equalsIgnoreCase("1");
                    // There are three paths here: logged in, online but not logged in, and offline
                    // without login, where only a message is shown.
                    if(AgendaManager.getInstance().isLoggedIn()) {
                        boolean isLoggedIn = true;
                        if (AgendaManager.getInstance().isReadOnly()) {

                            Snackbar.make(v, LocalizedStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                        } else {
                            if (!myAgenda) {
                                // The conflict check runs only when the agenda is not offline.
                                // Conflicting rows are passed on with the delete-previous message.
                                // The early return skips marking the row and skips setting
                                // agendaChanged.
                                if (!AgendaManager.getInstance().isOffline() && AgendaManager.getInstance().hasConflict(sessionDate, eventStart, eventEnd)) {
                                    List<DataRow> conflicts = AgendaManager.getInstance().getConflicts(sessionDate, eventStart, eventEnd);
                                    renderSectionBridge(SessionDetailFragment.this, conflicts, isLoggedIn, LocalizedStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                    return;
                                } else if(event){
                                    Snackbar.make(v, LocalizedStrings.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                    return;
                                }else {
                                    // The row is marked before rebinding so the star is redrawn as
                                    // filled and the new listener treats it as in the agenda.
                                    session.values.put("ismyagenda", "1");
                                    addToAgendaLocally(session, false);
                                    bindSessionViewBridge(SessionDetailFragment.this, holder, session);
                                }
                            } else {
                                // Removal always goes through a confirmation, using a one-row
                                // list.
                                final List<DataRow> list = new ArrayList<>();
                                list.add(session);
                                renderSessionsBridge(SessionDetailFragment.this, list, true, LocalizedStrings.getString("agenda_remove_alert_message"), true, holder);

                            }
                        }
                    } else if (NetworkUtils.isOnline(getContext())) {
                        boolean isLoggedIn = false;
                        if (AgendaManager.getInstance().isReadOnly()) {

                            Snackbar.make(v, LocalizedStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                            hideLoadingBridge(SessionDetailFragment.this);
                        } else if(UserSession.getCurrentUser(getContext()) != null && UserSession.getCurrentUser(getContext()).get("id") != null){
                            if (!myAgenda) {
                                if (!AgendaManager.getInstance().isOffline() && AgendaManager.getInstance().hasConflict(sessionDate, eventStart, eventEnd)) {
                                    List<DataRow> conflicts = AgendaManager.getInstance().getConflicts(sessionDate, eventStart, eventEnd);
                                    renderSectionBridge(SessionDetailFragment.this, conflicts, isLoggedIn, LocalizedStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                    hideLoadingBridge(SessionDetailFragment.this);
                                    return;
                                }else if(event){
                                    Snackbar.make(v, LocalizedStrings.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                    hideLoadingBridge(SessionDetailFragment.this);
                                    return;
                                }else {
                                    session.values.put("ismyagenda", "1");
                                    removeFromAgenda(session);
                                    bindSessionViewBridge(SessionDetailFragment.this, holder, session);
                                }
                            } else {
                                final List<DataRow> list = new ArrayList<>();
                                final boolean isLoggedIn1 = false;
                                list.add(session);
                                renderSessionsBridge(SessionDetailFragment.this, list, isLoggedIn1, LocalizedStrings.getString("agenda_remove_alert_message"), true, holder);
                            }
                        }else{
                            promptLogin();
                            hideLoadingBridge(SessionDetailFragment.this);
                        }
                    } else {
                        Snackbar.make(v, LocalizedStrings.getString(Constants.LOGIN_REQUIRED_KEY), Snackbar.LENGTH_LONG).show();

                    }
                    agendaChanged = true;
                    // Runs after every path that does not return early, including those that only
                    // showed a message.
                    updateRegistrationBridge(SessionDetailFragment.this, true);
                }
            });
        }

        holder.agendaSessionLayout.measure(0, 0);
        int firstHeight  = holder.agendaSessionLayout.getMeasuredHeight();

        String trackColor = session.get("trackscolor");
        String [] trackColors = null;
        if(trackColor != null) {
            // "trackscolor" is a comma-separated list of colour strings. For example "#FF0000,
            // ,#00FF00" gives three entries; the blank one falls back to black and the others are
            // trimmed. Color.parseColor throws IllegalArgumentException on a string it cannot
            // parse.
            trackColors = trackColor.split(",");
        }

        List<String> colorsList = new LinkedList<String>();
        // A non-null value always splits into at least one entry. An empty "trackscolor" gives one
        // blank entry and so one black circle.
        if(trackColors != null && trackColors.length > 0) {
            colorsList = new LinkedList<String>(Arrays.asList(trackColors));
        }

        // With no usable colour list, the else branch shows a single grey circle.
        if (colorsList.size() > 0) {
            int defaultTrackColor = ColorLookup.getColor(getContext(), R.color.black);
            // At most five track circles exist, so any colours after the fifth are ignored.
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
                    holder.trackCircle1.setColor(ColorLookup.getColor(getContext(), R.color.grey));

                    holder.trackColor1Image.setVisibility(View.VISIBLE);
                    holder.trackColor2Image.setVisibility(View.GONE);
                    holder.trackColor3Image.setVisibility(View.GONE);
                    holder.trackColor4Image.setVisibility(View.GONE);

                }
            }
        } else {
            holder.trackCircle1.setColor(ColorLookup.getColor(getContext(), R.color.grey));
            holder.trackColor1Image.setVisibility(View.VISIBLE);
            holder.trackColor2Image.setVisibility(View.GONE);
            holder.trackColor3Image.setVisibility(View.GONE);
            holder.trackColor4Image.setVisibility(View.GONE);
            holder.trackColor5Image.setVisibility(View.GONE);

        }
        ((GradientDrawable)((LayerDrawable) holder.trackColor1Image.getDrawable()).findDrawableByLayerId(R.id.track_border_circle)).setColor(ColorLookup.getColor(getContext(), R.color.white));

        holder.timelineLayout.measure(0, 0);
        int secondHeight = holder.timelineLayout.getMeasuredHeight();

        // Both the row and the side line are sized from the taller of the content and the
        // timeline.
        int finalHeight = firstHeight > secondHeight ? firstHeight : secondHeight;

        ViewGroup.LayoutParams params = holder.agendaSessionLayout.getLayoutParams();
        // LayoutParams heights are raw pixels added to the taller of the two measurements. For
        // example, a taller height of 120 gives a row of 165 and a side line of 150.
        params.height = finalHeight + 45;
        params = holder.sideLine.getLayoutParams();
        params.height = finalHeight + 30; //Aligning Sideline properly
        holder.sideLine.setBackground(ViewUtils.createBackground(1724697804));
        holder.sideLine.requestLayout();

        if(session.get("meeting", "0").equals("1")) {
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(ViewUtils.tintIcon(getContext(), R.drawable.icon_timeline_meeting, LocalizedStrings.getColor("actionImageOverlayColor")));
            holder.timelineLayout.setVisibility(View.GONE);

            holder.meetingImage.measure(0, 0);
            int meetingHeight = holder.meetingImage.getMeasuredHeight();
            meetingHeight = firstHeight > meetingHeight ? firstHeight : meetingHeight;

            params = holder.sideLine.getLayoutParams();
            params.height = meetingHeight + 30; //Aligning Sideline properly
            holder.sideLine.requestLayout();

        }else{
            holder.meetingImage.setVisibility(View.GONE);
            holder.timelineLayout.setVisibility(View.VISIBLE);
        }

    }

}
