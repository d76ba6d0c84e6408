package com.android.easyapi.utils;

/** Thread helpers. */
public class ThreadUtils {

    /** Sleeps; an interrupt ends the sleep early and is kept on the thread. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
