package com.galneno.controls.statics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log writes its entries with GetCurrentDateTime, so nothing here may log through Log.
 */
public class Dates {

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss", for example "2024-03-09 17:05:42". Western digits are
     * used whatever the locale, so comparing two results as text orders them in time.
     */
    public static String GetCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Formats epoch milliseconds as local time with the SimpleDateFormat pattern, in the default
     * locale. For example, pattern "HH:mm:ss" gives "17:05:42".
     */
    public static String MillisecondsToString(long milliseconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(milliseconds));
    }
}
