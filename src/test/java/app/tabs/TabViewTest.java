/*
 * Builds the two tab views straight from the application context, with no activity, and checks
 * what each shows and how it is described for accessibility.
 */
package app.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.melvovio.app79247924.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void iconTabShowsItsIcon() {
        // tab_badge is only something to draw; the check is that the icon view becomes visible and
        // holds a drawable.
        IconTabView tab = new IconTabView(context, R.drawable.tab_badge);
        ImageView icon = tab.findViewById(R.id.icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getDrawable());
    }

    @Test
    public void labelTabDescribesItselfByTextWithoutBadgeAndByDescriptionWithIt() {
        // Without a badge the label text also serves as the content description, and the badge
        // view stays GONE.
        LabelTabView plain = new LabelTabView(context, "Agenda");
        assertEquals("Agenda", plain.getTextView().getText().toString());
        assertEquals("Agenda", plain.getContentDescription());
        assertEquals(View.GONE, plain.findViewById(R.id.badge).getVisibility());

        // With the badge flag true the given description replaces the label text, and the badge
        // view becomes visible.
        LabelTabView badged = new LabelTabView(context, "Chat", true, "Chat, 3 unread");
        assertEquals("Chat, 3 unread", badged.getContentDescription());
        assertEquals(View.VISIBLE, badged.findViewById(R.id.badge).getVisibility());
    }
}
