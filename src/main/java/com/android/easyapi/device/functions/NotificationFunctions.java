package com.android.easyapi.device.functions;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Notification helpers. */
public class NotificationFunctions {

    /**
     * Creates (or updates) the notification channel of that id. A silent channel posts without
     * sound or vibration.
     */
    public static void createChannel(Context context, String id, String description, boolean silent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(id, description,
                silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        if (silent) {
            channel.setSound(null, null);
            channel.enableVibration(false);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
    }
}
