/*
 * A tab that shows one drawable resource in the icon slot of the shared tab layout.
 */
package app.tabs;

import android.content.Context;
import android.widget.ImageView;

import com.melvovio.app79247924.R;

public class IconTabView extends TabView {

	public IconTabView(Context context, int icon) {
		super(context);
		findViewById(R.id.icon).setVisibility(VISIBLE);
		((ImageView) findViewById(R.id.icon)).setImageResource(icon);
	}

}
