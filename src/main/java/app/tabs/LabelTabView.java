/*
 * A text tab built on the shared tab layout: it shows and fills the text view, picks an
 * accessibility description, and toggles the badge.
 */
package app.tabs;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app79247924.R;

public class LabelTabView extends TabView {
	public LabelTabView(Context context, String text) {
		// Without a badge the description argument is ignored, so passing the text twice gives the
		// same result.
		this(context, text, false, text);
	}

	public ImageView getImageView() {
		return findViewById(R.id.icon);
	}

	public TextView getTextView() {
		return findViewById(R.id.textView);
	}

	public LabelTabView(Context context, String text, boolean showBadge, String description) {
		super(context);
		findViewById(R.id.textView).setVisibility(VISIBLE);
		((TextView) findViewById(R.id.textView)).setText(text);
		if(!showBadge){
			setContentDescription(text);
		}else{
			setContentDescription(description);
		}
		if (showBadge) {
			showBadge();
		} else {
			hideBadge();
		}
	}
}
