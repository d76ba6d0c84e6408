package com.android.easyapi.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Time formatting. */
public class TimeUtils {

    public static String formatDate(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** A duration as h:mm:ss.SSS. */
    public static String formatDuration(long millis) {
        return String.format(Locale.US, "%d:%02d:%02d.%03d",
                millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }
}
