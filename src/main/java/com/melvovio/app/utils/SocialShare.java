/*
 * Opens the system chooser to share a text, with an image attached when one is given.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SocialShare {

    /**
     * Offers the text (and the image, when there is one) to the apps that share, under the title.
     */
    public static void shareText(Activity activity, String text, Uri image, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // With an image the intent is typed as an image, so it is matched to apps that accept
        // images; the text goes along as an extra.
        intent.setType(image != null ? "image/*" : "text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
        }
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
