/*
 * Gives the last path segment of an address, or the whole text when the address has no path
 * segment.
 */
package com.melvovio.app.utils;

import android.net.Uri;

public class DocumentUtils {

    /**
     * The file name at the end of the document's address ("agenda.pdf").
     */
    public static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name != null ? name : url;
    }
}
