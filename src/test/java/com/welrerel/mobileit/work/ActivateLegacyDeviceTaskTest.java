package com.welrerel.mobileit.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;

import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.omadm.EventsBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivateLegacyDeviceTaskTest {

    @Test
    public void tokenAddsTheManagedAccountAndPostsThePlayStoreNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkTestDevice.setUp(app, true);
        WorkTestDevice.install(app, "com.google.android.gms", 12451000);
        Robolectric.buildService(BackgroundBroadcastService.class).create();

        EventsBroadcaster.broadcastAddManagedAccount(app, "token-from-server");

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        WorkTestDevice.waitFor(() -> shadowOf(notifications).getNotification("Dpc_Notification", 124) != null);
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.google.work").length);
        // the store here has no launcher entry: the notice still opens something when tapped
        assertNotNull(shadowOf(shadowOf(notifications).getNotification("Dpc_Notification", 124).contentIntent).getSavedIntent());
    }
}
