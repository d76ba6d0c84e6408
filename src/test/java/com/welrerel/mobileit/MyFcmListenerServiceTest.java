package com.welrerel.mobileit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.welrerel.omadm.LocalBroadcasts;
import com.welrerel.omadm.Session;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    @After
    public void tearDown() throws Exception {
        LocalBroadcasts.forget();
    }

    @Test
    public void pushWithServerIdTriggersASession() {
        Application app = RuntimeEnvironment.getApplication();
        Profile profile = new Profile();
        profile.client_username = "client";
        profile.client_password = "secret";
        profile.server_password = "secret";
        profile.server_username = "server-7";
        profile.server_address = "https://127.0.0.1/dm";
        ProfileDB db = ProfileDB.open(app);
        db.add(profile);
        db.close();

        Bundle data = new Bundle();
        data.putString("server_id", "server-7");
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Intent session = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(Session.class.getName(), session.getComponent().getClassName());
        assertEquals("https://127.0.0.1/dm", ((Profile) session.getSerializableExtra(Session.EXTRA_PROFILE)).server_address);
    }
}
