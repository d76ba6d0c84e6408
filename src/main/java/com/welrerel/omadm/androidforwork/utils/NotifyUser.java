package com.welrerel.omadm.androidforwork.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welrerel.mobileit.receivers.OmadmReceiver;

/**
 * Android for Work notices, posted by OmadmReceiver (tag "Dpc_Notification"). They are handed to
 * it directly: in a new work profile, or before the background service runs, no registered
 * OmadmReceiver would hear a broadcast.
 */
public class NotifyUser {

    private static final String GPS_PACKAGE = "com.google.android.gms";

    /** The work profile is set up (OmadmReceiver posts id 1005). */
    public static void showNotifProfileReady(Context context) {
        new OmadmReceiver().onReceive(context, new Intent("profile_ready"));
    }

    /** The managed account is added: the user can open the Play Store (OmadmReceiver posts id 124). */
    public static void showNotifOpenPlayStore(Context context) {
        new OmadmReceiver().onReceive(context, new Intent("open_playstore"));
    }

    /** Whether the package is Google Play services. */
    public static boolean isGPS(String packageName) {
        return GPS_PACKAGE.equals(packageName);
    }

    /** Removes the "update Google Play services" notice (id 1004). */
    public static void cancelNotifUpdateGPS(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel("Dpc_Notification", 1004);
    }
}
