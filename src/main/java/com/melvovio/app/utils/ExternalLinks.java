/*
 * Turns a text into an implicit intent and starts it from the given fragment or activity.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Opens links outside the app: web addresses in the browser, e-mail addresses in the mail app and
 * phone numbers in the dialer.
 */
public class ExternalLinks {

    public static void openWebUrl(Fragment fragment, String url, String title) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.getScheme() != null ? uri : Uri.parse("http://" + url));
        intent.putExtra(Intent.EXTRA_TITLE, title);
        fragment.startActivity(intent);
    }

    public static void openContact(Activity activity, String contact) {
        // Any "@" in the text makes it an e-mail address. All other text goes to the dialer as a
        // tel: number.
        activity.startActivity(contact.contains("@")
                ? new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact))
                : new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact)));
    }
}
