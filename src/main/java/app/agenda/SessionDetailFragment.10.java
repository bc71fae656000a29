package app.agenda;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app79247924.R;
import listeners.AdapterListener;
import loaders.SessionDataLoader;
import localization.LocalizedStrings;

import java.lang.ref.WeakReference;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AdapterListener {
	/**
	 * Runs one load for the detail screen, either a session or its registration, depending on the
	 * type it was created with.
	 */
	private static final class SessionLoadTask extends AsyncTask<String, Void, DataRow> {

		/**
		 * The fragment is held weakly so a running load does not keep it alive after it is gone.
		 */
		private WeakReference<SessionDetailFragment> activityRef;
		private String sourceType;

		public SessionLoadTask(SessionDetailFragment activity, String type) {
			activityRef = new WeakReference<>(activity);
			this.sourceType = type;
		}

		@Override
		protected DataRow doInBackground(String... params) {
			// If the fragment has already been collected, nothing is loaded.
			if (activityRef.get() == null) return null;

			// An empty id in params[0] skips the load and yields a null row.
			if (StringUtils.isEmpty(params[0])) return null;

			// Type "1" loads the session and "2" loads its registration. Any other type gives a
			// null row.
			switch (sourceType) {
				case "1":
					return new SessionDataLoader().loadSession(activityRef.get().getContext().getApplicationContext(), "2", params[0]);

				case "2":
					return new SessionDataLoader().loadSessionRegistration(activityRef.get().getContext().getApplicationContext(), "2", params[0]);

				default:
					return null;
			}
		}

		@Override
		protected void onPostExecute(DataRow row) {
			super.onPostExecute(row);
			// The result is dropped if the fragment no longer exists when the load finishes.
			if (activityRef.get() == null) return;

			// The row may be null here, from an empty id or an unknown type.
			SessionDetailFragment.showSessionStatusBridge(activityRef.get(), sourceType, row);
		}
	}

	/**
	 * Labels and colours are read once per holder, when it is created. Full and closed share the
	 * same red.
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

		public SessionViewHolder(final View view) {
			itemView = view;

			nameText = view.findViewById(R.id.tv_session_name);
			premiumExtraLineText = view.findViewById(R.id.tv_session_premium_extra_line);
			dateAndTimeText = (TextView) view.findViewById(R.id.tv_session_date_and_time);
			locationText = (TextView) view.findViewById(R.id.tv_session_location);
			speakersText = (TextView) view.findViewById(R.id.tv_session_speakers);
			starImage = (ImageView) view.findViewById(R.id.image_view_star_my_agenda);
			trackColor1Image = (ImageView) view.findViewById(R.id.track_color1);
			trackColor2Image = (ImageView) view.findViewById(R.id.track_color2);
			trackColor3Image = (ImageView) view.findViewById(R.id.track_color3);
			trackColor4Image = (ImageView) view.findViewById(R.id.track_color4);
			trackColor5Image = (ImageView) view.findViewById(R.id.track_color5);
			agendaSessionLayout = (LinearLayout) view.findViewById(R.id.linear_agenda_session);
			locationLayout = (RelativeLayout) view.findViewById(R.id.rel_session_location);
			speakerLayout = (RelativeLayout) view.findViewById(R.id.rel_session_speaker);
			tagContainer = (LinearLayout) view.findViewById(R.id.tag_container);
			circleLayout = (LinearLayout) view.findViewById(R.id.linear_circle);
			sideLine = view.findViewById(R.id.side_line);
			meetingImage = (ImageView) view.findViewById(R.id.meeting_image);
			speakerImage = (ImageView) view.findViewById(R.id.iv_session_speaker);
			locationImage = (ImageView) view.findViewById(R.id.iv_session_location);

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

			// Each track_color image must hold a LayerDrawable, or these casts throw
			// ClassCastException when the holder is built.
			Drawable drawable1 = trackColor1Image.getDrawable();
			LayerDrawable circleDrawable1 = (LayerDrawable) drawable1;
			Drawable drawable2 = trackColor2Image.getDrawable();
			LayerDrawable circleDrawable2 = (LayerDrawable) drawable2;
			Drawable drawable3 = trackColor3Image.getDrawable();
			LayerDrawable circleDrawable3 = (LayerDrawable) drawable3;
			Drawable drawable4 = trackColor4Image.getDrawable();
			LayerDrawable circleDrawable4 = (LayerDrawable) drawable4;
			Drawable drawable5 = trackColor5Image.getDrawable();
			LayerDrawable circleDrawable5 = (LayerDrawable) drawable5;

			// Each layer list must contain a GradientDrawable under the track_circle id. If the id
			// is missing, findDrawableByLayerId returns null and the field stays null. The circles
			// are kept so their colours can be set per session without looking the layers up
			// again.
			trackCircle1 = (GradientDrawable) circleDrawable1.findDrawableByLayerId(R.id.track_circle);
			trackCircle2 = (GradientDrawable) circleDrawable2.findDrawableByLayerId(R.id.track_circle);
			trackCircle3 = (GradientDrawable) circleDrawable3.findDrawableByLayerId(R.id.track_circle);
			trackCircle4 = (GradientDrawable) circleDrawable4.findDrawableByLayerId(R.id.track_circle);
			trackCircle5 = (GradientDrawable) circleDrawable5.findDrawableByLayerId(R.id.track_circle);
		}

		public void hideLocation() {
			// GONE also removes the row's space from the layout.
			locationLayout.setVisibility(View.GONE);
		}

		public void showLocation(String location) {
			// Shows the location row again after a previous hideLocation call.
			locationLayout.setVisibility(View.VISIBLE);
			locationText.setText(location);
		}
	}
}
