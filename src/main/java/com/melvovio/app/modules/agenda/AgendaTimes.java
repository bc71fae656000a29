/*
 * Keeps only the text before the first "h" as the hour and pads it to two digits; a hour that is
 * not a number throws NumberFormatException.
 */
package com.melvovio.app.modules.agenda;

import java.util.Locale;

public class AgendaTimes {

    /**
     * "9h30" with minutes "30" as "09:30".
     */
    public static String normalizeTime(String timeWithH, String minutes) {
        int hours = Integer.parseInt(timeWithH.split("h")[0].trim());
        return String.format(Locale.ENGLISH, "%02d:%s", hours, minutes);
    }
}
