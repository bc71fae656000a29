package app.agenda;


import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaManager;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventState;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.ImagePagerAdapter;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.SessionRegistrationHelper;
import com.melvovio.app.utils.TimeZoneFormatter;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.SessionRegistrationHelper.RegistrationType;
import com.melvovio.app.views.StatusLabelView;
import com.melvovio.app79247924.R;
import localization.LocalizedStrings;
import compat.ColorLookup;
import listeners.AdapterListener;
import database.Database;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Session detail screen with two layouts chosen by agendaView: in the agenda layout the register
 * and unregister buttons add or remove the session from the agenda, and in the other layout they
 * call the registration helper.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AdapterListener {

    private boolean agendaView;
    private boolean hasDetails;
    DataRow session;
    View rootView;
    private volatile String sessionId;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView agendaStar;
    private int labelTextColor;
    private int labelBackgroundColor;
    private LinearLayout tagContainer;
    private LinearLayout actionContainer;
    private ProgressBar progressBar;
    private boolean isInAgenda;
    private boolean isLoading;

    /**
     * Status label colours in the agenda layout: danger for full, warning for registration
     * required, success for registered.
     */
    private int dangerColor = Color.rgb(231, 76, 60);
    private int warningColor = Color.rgb(243, 156, 18);
    private int successColor = Color.rgb(46, 204, 113);

    private boolean isChatEnabled() {
        return FeatureFlags.isEnabled("101") &&
                Database.count("messagingsettings", "enablechat = '1' AND eventid", session.getString("eventid")) > 0;
    }

    /**
     * Shows only the register button and puts a single "registration required" label in the
     * container. Because the container is emptied first, any label it held before, including a
     * "full" label, is gone afterwards.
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
     * Shows only the unregister button. When isFull is set, the "full" label becomes child 0, so
     * the text checks below match neither string and "registered" is added after it. The result is
     * full first, then registered.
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
     * Fills the detail views from session. photos is appended to in place, and its final size
     * decides whether the pager stays visible.
     */
    private void bindSessionDetails(List<String> photos) {
        final SessionRegistrationHelper registrationHelper = new SessionRegistrationHelper(getHostActivity(), rootView, RegistrationType.session, sessionId, session.getString("eventid"));

        // Both the exact value "1" and an enabled agenda are needed. A missing
        // registrationrequired field reads as "" and hides the whole registration block.
        hasDetails = session.getString("registrationrequired", "").equals("1") && AgendaManager.getInstance().isAgendaEnabled();
        // Equivalent to hasDetails && (canRegister || agendaView). The agenda layout shows the
        // block even when the helper reports that registration is not possible.
        if ((registrationHelper.canRegister() && hasDetails) || (agendaView && hasDetails)) {
            final Context context = getContext();

            RelativeLayout container;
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

            titleView = registerBtn;
            subtitleView = unregisterBtn;

            if (agendaView) {
                container.setGravity(Gravity.CENTER_HORIZONTAL);
                tagContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            labelTextColor = LocalizedStrings.getColor("titleFontColor");
            labelBackgroundColor = LocalizedStrings.getColor("titleBackgroundColor");

            if (agendaView) {
                // The agenda layout's button backgrounds must be GradientDrawables, or these casts
                // throw ClassCastException.
                GradientDrawable registerDrawable = (GradientDrawable) registerBtn.getBackground();
                GradientDrawable unregisterDrawable = (GradientDrawable) unregisterBtn.getBackground();

                registerBtn.setTextColor(LocalizedStrings.getColor("textcolorButtons"));
                registerDrawable.setColor(LocalizedStrings.getColor("buttonBackgroundColor"));

                unregisterBtn.setTextColor(LocalizedStrings.getColor("textcolorButtons"));
                unregisterDrawable.setColor(LocalizedStrings.getColor("buttonBackgroundColor"));

                registerBtn.setTypeface(null, Typeface.BOLD);
                unregisterBtn.setTypeface(null, Typeface.BOLD);
            } else {
                // The colours are deliberately crossed: text takes the title background colour and
                // the fill takes the title font colour, giving inverted title buttons.
                registerBtn.setTextColor(labelBackgroundColor);
                unregisterBtn.setTextColor(labelBackgroundColor);

                registerBtn.setBackgroundColor(labelTextColor);
                unregisterBtn.setBackgroundColor(labelTextColor);
            }

            // Only the non-agenda branch reads alreadyAdded. The agenda branch relies on
            // isInAgenda instead.
            final boolean alreadyAdded = Database.count("persprog", "sessionid", sessionId) > 0;
            // Only the exact string "1" counts, so a missing or empty isclosed or isfull reads as
            // false.
            final boolean isClosed = session.getString("isclosed", "").equals("1");
            final boolean isFull = session.getString("isfull", "").equals("1");

            registerBtn.setText(LocalizedStrings.getString("session_action_register"));
            unregisterBtn.setText(LocalizedStrings.getString("session_action_unregister"));

            registerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In the agenda layout both buttons toggle agenda membership locally and never
                    // reach the registration helper.
                    if (agendaView) {
                        toggleAgendaBridge(SessionDetailFragment.this);
                    } else {
                        // Registration needs a connection. Offline, only a generic toast appears
                        // and the button state stays as it was.
                        if (NetworkUtils.isOnline(getContext())) {
                            // The dialog is shown before the call and passed to the helper along
                            // with both handlers.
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
                        toggleAgendaBridge(SessionDetailFragment.this);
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

            if (agendaView) {
                agendaStar.setVisibility(View.GONE);
                actionContainer.setVisibility(View.GONE);

                // This "full" label is kept only when the session is neither in the agenda nor
                // open. Both state helpers clear tagContainer first, and showRegisteredState
                // re-adds its own "full" label.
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
                    // When not in the agenda, a full or closed session never shows the register
                    // button.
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

                // A locked agenda overrides everything above by hiding both buttons and all tags.
                // This check must stay after the state is set.
                if (AgendaManager.getInstance().isAgendaLocked()) {
                    unregisterBtn.setVisibility(View.GONE);
                    registerBtn.setVisibility(View.GONE);
                    tagContainer.setVisibility(View.GONE);
                }
            } else {
                // Labels here use the title palette and omit the last flag that the agenda-layout
                // labels pass.
                if (isFull) {
                    tagContainer.addView(new StatusLabelView(context, LocalizedStrings.getString("session_label_full"), labelTextColor, labelBackgroundColor));
                }
                if (isClosed) {
                    tagContainer.addView(new StatusLabelView(context, LocalizedStrings.getString("session_label_closed"), labelTextColor, labelBackgroundColor));
                }

                // Being registered takes precedence over full or closed, so a registered user can
                // always unregister.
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
        // Photos load only outside the agenda layout and only when the session has imageurl. The
        // main image comes first, followed by the metavalues images.
        if (session.hasValue("imageurl") && !agendaView) {
            photos.add(session.getString("imageurl"));

            // Escape quotes so the id cannot break out of the SQL literal
            String escapedSessionId = String.valueOf(sessionId).replace("'", "''");
            for (DataRow image : Database.query("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == '" + escapedSessionId + "'")) {
                photos.add(image.getString("value"));
            }

            if (!agendaView) {
                FragmentActivity activity = getHostActivity();
                pager.setAdapter(new ImagePagerAdapter(activity, photos, (LinearLayout) rootView.findViewById(R.id.pager), ImageView.ScaleType.FIT_CENTER));
            }
        }

        // Hidden when there are no photos and always in the agenda layout, even if photos was
        // non-empty on entry.
        if (photos.size() == 0 || agendaView) {
            pager.setVisibility(View.GONE);
        }

        // "00/00/0000" marks an unset date. The default makes a missing field read as unset too.
        if (session.hasValue("date") && !session.getString("date", "00/00/0000").equals("00/00/0000")) {
            Date date;

            try {
                // Parsing uses dd/MM/yyyy with a fixed English locale, so the device locale does
                // not matter. SimpleDateFormat is lenient by default, so out-of-range parts roll
                // over rather than fail.
                date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(session.getString("date"));
            } catch (ParseException e) {
                // An unparseable date falls back to the current date, so the label shows today
                // instead of staying blank.
                date = new Date();
                e.printStackTrace();
            }

            ViewUtils.setText(R.id.date, DateFormatter.formatDate(getHostActivity(), date), rootView);
        }

        // If either timestamp equals this placeholder or the date is unset, both time and date are
        // hidden. This overrides a date set just above.
        if (session.getString("startdate", "").equals("1970-01-01 01:00:00") || session.getString("enddate", "").equals("1970-01-01 01:00:00") || session.getString("date", "00/00/0000").equals("00/00/0000")) {
            ViewUtils.hide(R.id.time, rootView);
            ViewUtils.hide(R.id.date, rootView);
        } else {
            // Times stored with an "h" separator, such as "09h30", become "09:30" before HH:mm
            // formatting. The event time zone is appended once after the range.
            ViewUtils.setText(R.id.time, DateFormatter.formatTime(getHostActivity(), session.getString("starttime", "").replace("h", ":"), "HH:mm") + " - " + DateFormatter.formatTime(getHostActivity(), session.getString("endtime", "").replace("h", ":"), "HH:mm") + " " + TimeZoneFormatter.format(EventState.getInstance().getTimeZone()), rootView);
        }

        final LinearLayout header = (LinearLayout) rootView.findViewById(R.id.header);

        if (agendaView) {
            TextView name = (TextView) rootView.findViewById(R.id.name);
            name.setTextColor(LocalizedStrings.getColor("textcolor"));

            TextView date = (TextView) rootView.findViewById(R.id.date);
            date.setTextColor(LocalizedStrings.getColor("textcolor"));
            TextView time = (TextView) rootView.findViewById(R.id.time);
            time.setTextColor(LocalizedStrings.getColor("textcolor"));

            header.setBackgroundColor(ColorLookup.getColor(getHostActivity(), R.color.white));

            // setTextSize(float) takes sp units. The setPadding calls below take raw pixels.
            name.setTextSize(18);
            name.setGravity(Gravity.CENTER);

            date.setPadding(0, 0, 16, 0);
            time.setPadding(16, 0, 0, 0);

            // Date is end-aligned and time start-aligned, with the padding on their facing sides.
            date.setGravity(Gravity.END);
            time.setGravity(Gravity.START);

            date.setTextSize(13);
            time.setTextSize(13);

            if (isInAgenda) {
                agendaStar.setImageDrawable(ViewUtils.tintDrawable(getHostActivity(), R.drawable.ic_star_filled, LocalizedStrings.getColor("actionImageOverlayColor")));
                agendaStar.setContentDescription(LocalizedStrings.getString("general_label_remove_agenda"));
            } else {
                // A grey empty star means not in the agenda, and a tinted filled star means in it.
                // The content description names the action a tap performs.
                agendaStar.setImageDrawable(ViewUtils.tintDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                agendaStar.setContentDescription(LocalizedStrings.getString("general_label_add_agenda"));
            }
            // Star taps go to this fragment's onClick.
            agendaStar.setOnClickListener(this);
        } else {
            ((TextView) rootView.findViewById(R.id.name)).setTextColor(LocalizedStrings.getColor("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.date)).setTextColor(LocalizedStrings.getColor("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.time)).setTextColor(LocalizedStrings.getColor("titleFontColor"));
            header.setBackgroundColor(LocalizedStrings.getColor("titleBackgroundColor"));
        }
    }

}
