package app.agenda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import androidx.loader.app.LoaderManager;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.LauncherUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app79247924.R;
import data.Database;
import java.util.ArrayList;
import java.util.List;
import listeners.AdapterListener;
import listeners.AgendaListener;
import localization.LocalizedStrings;

public class SessionDetailFragment extends com.melvovio.app.BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AdapterListener {

	DataRow session;
	private volatile String eventUrl;
	private volatile String sessionId;
	private String eventId;
	private boolean isLoading;
	private boolean agendaView;
	private boolean isCreated;
	private boolean isInAgenda;
	private String agendaQuery;
	private boolean actionPending;
	private AgendaListener agendaListener;
	private String allowSessionRatings = "";
	private String allowSessionReviews = "";
	private List<PollObject> pollObjects = new ArrayList<PollObject>();
	private boolean agendaChanged = false;

	// Starts the rating/review task only when both the session and the event allow it.
	private void promptSessionRating(String sessionID) {

		// The two keys differ in case. Each feature needs both the session value and the
		// event-level value to be "1".
		boolean sessionRating = session.hasKey("allowSessionRating") && session.getValue("allowSessionRating").equals("1");
		boolean sessionReview = session.hasKey("allowsessionreview") && session.getValue("allowsessionreview").equals("1");
		if ((sessionRating && allowSessionRatings.equals("1")) || (sessionReview && allowSessionReviews.equals("1"))) {
			startLoadTask(eventId,sessionID);
		}

	}

	public void updatePolls() {
		// Without a listener, the polls are not reloaded.
		if (agendaListener != null) {
			pollObjects = loadPolls();
			agendaListener.setPolls(pollObjects);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no data, this builds a link such as "/launcherId:abc/detailId:12" and returns 415
		// to the parent before finishing.
		if (resultCode == 415) {
			if (data == null) {
				data = new Intent();
				data.putExtra("eventid",
						session.getValue("eventid"));
				data.putExtra("linktomodule",
						("/launcherId:" + eventUrl) + ("/detailId:" + sessionId));
				getActivity().setResult(415, data);
				getActivity().finish();
			}

		} else if (Activity.RESULT_OK == resultCode) {
			if (data == null) {
				return;
			}

			String key = data.getStringExtra("KEY_TYPE");
			// Only KEY_TYPE "2" prompts a rating; the early returns here skip
			// super.onActivityResult.
			if (StringUtils.isEmpty(key) || !"2".equals(key)) {
				return;
			}

			promptSessionRating(sessionId);

		} else if (6989 == resultCode) {

			// The refresh extra is required; agendaChanged is set before finishWithResult runs.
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
		isLoading = FeatureFlags.isEnabled("105") || FeatureFlags.isEnabled("110");

		Bundle arguments = getArguments();
		// getArguments must not be null here; absent keys leave the flags false.
		if (arguments.containsKey("isFromAgenda")) {
			agendaView = arguments.getBoolean("isFromAgenda");
		}
		if (arguments.containsKey("isFromAgendaMeeting")) {
			isCreated = arguments.getBoolean("isFromAgendaMeeting");
		}
		if (arguments.containsKey("isModuleAgenda")) {
			actionPending = arguments.getBoolean("isModuleAgenda");
		}
		if (arguments.containsKey("myagenda")) {
			String agenda = getArguments().getString("myagenda");
			if (agenda != null) {
				// Values other than "1" or "0" leave isInAgenda as it was.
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
		// The action is prefixed with the package name, so it differs per app package.
		LauncherUtils.registerActionReceiver(getContext(),getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER" , unreadReceiver);
	}

	 @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        super.onCreateOptionsMenu(menu, inflater);

			if (agendaView){
				if (!StringUtils.isEmpty(sessionId) && !StringUtils.isEmpty(agendaQuery)){
					List<DataRow> agenda = Database.getAgendas(agendaQuery);
					if (agenda.size()>0) {
						// Only the first matching row is used, and its "ismyagenda" overrides the
						// value taken from the arguments; anything other than "0" or "1" leaves it
						// unchanged.
						session = agenda.get(0);
						if(session.getValue("ismyagenda") != null)
						{
							if (session.getValue("ismyagenda").equalsIgnoreCase("0"))
								isInAgenda = false;
							else if (session.getValue("ismyagenda").equalsIgnoreCase("1"))
								isInAgenda = true;
						}

					}
				}
			} else {
				session = Database.getRow("sessions", "id", sessionId);
			}

		 // The share item appears only when the session's event matches flag "10" or "107" and the
		 // session is not a meeting; a missing "meeting" value counts as "0".
		 if ((FeatureFlags.matchesEvent("10", session.getValue("eventid")) ||
				 FeatureFlags.matchesEvent("107", session.getValue("eventid")))
				 && session.getValueOrDefault("meeting", "0").equals("0")) {

	        	MenuItem item = menu.add(0, 498,0, LocalizedStrings.get("session_action_share"));
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        	Drawable icon = ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_share,LocalizedStrings.getString("navigationColor"));
	        	item.setIcon(icon);
	        }
	    }

}
