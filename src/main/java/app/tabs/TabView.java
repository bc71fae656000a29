/*
 * A centered base tab that holds the shared tab layout and gives subclasses setters for badge
 * visibility and the description.
 */
package app.tabs;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovio.app79247924.R;

public class TabView extends LinearLayout {
	View	content;

	public TabView(Context context) {
		super(context);
		// With a non-null root, inflate attaches the layout and returns that root, so content is
		// this view.
		content = LayoutInflater.from(context).inflate(R.layout.component_tab, this);
		
		setGravity(Gravity.CENTER);
	}

	public void hideBadge() {
		findViewById(R.id.badge).setVisibility(GONE);
	}

	public void showBadge() {
		findViewById(R.id.badge).setVisibility(VISIBLE);
	}
	
	public void setContentDescription(String text){
		content.setContentDescription(text);
	}
}
