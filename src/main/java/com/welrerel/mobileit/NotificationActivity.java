package com.welrerel.mobileit;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.sharedprefs.UserPreferences;

/**
 * Dismisses a notification and turns off the optional permissions notification.
 */
public class NotificationActivity extends AppCompatActivity {

    private static final String TAG = "NotificationActivity";

    public final static String NOTIFICATION_ID = "NOTIFICATION_ID";
    public final static String NOTIFICATION_TAG = "NOTIFICATION_TAG";

    /**
     * Used to get a dismiss intent for a specific notification
     * @param notification_id id of the notification to cancel
     * @param notification_tag tag of the notification to cancel
     * @param context context used to build the intent
     * @return pending intent that starts this activity
     */
    public static PendingIntent getDismissIntent(int notification_id, String notification_tag, Context context) {
        // NEW_TASK lets a notification start the activity outside any task, and CLEAR_TASK leaves
        // it alone in that task.
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(NOTIFICATION_ID, notification_id);
        intent.putExtra(NOTIFICATION_TAG, notification_tag);
        intent.setData(Uri.fromParts("notification", String.valueOf(notification_id), notification_tag));
        // The data URI differs for each id and tag, so the system keeps a separate PendingIntent for
        // each notification. FLAG_CANCEL_CURRENT replaces only an earlier one for the same notification.
        PendingIntent pendingIntent =  PendingIntent.getActivity(context,0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        return pendingIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "Notification Dismissed!", this);
        UserPreferences preferences = new UserPreferences(this);
        // This flag is cleared whenever any notification is dismissed through here, whatever its
        // id or tag.
        preferences.putBoolean("optional_permissions_notify", false);
        // Delete the given notification
        String notification_tag = getIntent().getStringExtra(NOTIFICATION_TAG);
        // A missing id gives -1. A null tag matches only an untagged notification.
        int notification_id = getIntent().getIntExtra(NOTIFICATION_ID, -1);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(notification_tag, notification_id);

        finish();
    }

}
