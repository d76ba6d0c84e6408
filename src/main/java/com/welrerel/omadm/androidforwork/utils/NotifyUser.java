package com.welrerel.omadm.androidforwork.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Android for Work notices. The notices themselves are posted by OmadmReceiver (tag
 * "Dpc_Notification") when it hears these broadcasts.
 */
public class NotifyUser {

    private static final String GPS_PACKAGE = "com.google.android.gms";

    /** The work profile is set up (OmadmReceiver posts id 1005). */
    public static void showNotifProfileReady(Context context) {
        context.sendBroadcast(new Intent("profile_ready"));
    }

    /** The managed account is added: the user can open the Play Store (OmadmReceiver posts id 124). */
    public static void showNotifOpenPlayStore(Context context) {
        context.sendBroadcast(new Intent("open_playstore"));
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
