package com.android.easyapi.utils;

/** Date formatting. */
public class DateUtils {

    public static String format(long millis, String pattern) {
        return TimeUtils.formatDate(pattern, millis);
    }
}
