package com.welrerel.mobileit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welrerel.omadm.sharedprefs.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void dismissesTheNoticeAndStopsTheOptionalPermissionsReminder() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify("Perms", 7, new Notification.Builder(app, "c").setContentTitle("t").build());
        new UserPreferences(app).putBoolean("optional_permissions_notify", true);

        Intent dismiss = new Intent(app, NotificationActivity.class)
                .putExtra(NotificationActivity.NOTIFICATION_ID, 7)
                .putExtra(NotificationActivity.NOTIFICATION_TAG, "Perms");
        NotificationActivity a = Robolectric.buildActivity(NotificationActivity.class, dismiss).create().get();

        assertNull(shadowOf(nm).getNotification("Perms", 7));
        assertFalse(new UserPreferences(app).getBoolean("optional_permissions_notify", true));
        assertTrue(a.isFinishing());
    }
}
