package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerel.omadm.db.Profile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class MobitSyncTest {
    private static ManagementServer server;
    private static int port;
    private Application app;
    private Profile profile;

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // one stand-in (and certificate) for the class, made inside the test's sandbox
        if (server == null) {
            server = new ManagementServer("447700900123", "123456", "https://127.0.0.1/dm",
                    Arrays.asList("Get ./DevInfo/DevId", "Replace ./Ext/DeviceOwnerPolicy/Package/org.example/Permissions/android.permission.CAMERA granted",
                            "Add ./Ext/Samsung/Policy/Apns/1 ; ./Ext/Samsung/Policy/Apns/1/ApnName internet.example",
                            "Replace ./TerminalSecurity/DeviceLock/LockCodeMinLength 6"));
            server.makeCertificate(new File("target/standin-test"));
            port = server.listen(0);
        }
        app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());

        String[] c = server.credentials();
        profile = new Profile();
        profile.name = c[2];
        profile.client_username = c[0];
        profile.client_password = c[1];
        profile.server_username = c[2];
        profile.server_password = c[3];
        profile.server_address = "https://127.0.0.1:" + port + "/dm";
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcasts.forget();
    }

    @Test
    public void sessionAnswersGetAndAppliesReplaceAfterAFailingOne() {
        assertTrue(new MobitSync(app, profile).execute());

        List<String> rec = server.getRecorded();
        assertTrue(rec.toString(), rec.contains("Status Get ./DevInfo/DevId -> 200"));
        assertTrue(rec.toString(), rec.contains("Status Replace ./Ext/DeviceOwnerPolicy/Package/org.example/Permissions/android.permission.CAMERA -> 500"));
        assertTrue(rec.toString(), rec.contains("Results ./DevInfo/DevId = 356938035643809"));
        // the APN's commit throws (no Knox licence): the Add answers 500 and the session goes on
        assertTrue(rec.toString(), rec.contains("Status Add ./Ext/Samsung/Policy/Apns/1 -> 500"));
        assertTrue(rec.toString(), rec.contains("Status Replace ./TerminalSecurity/DeviceLock/LockCodeMinLength -> 200"));
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        assertEquals(6, dpm.getPasswordMinimumLength(new ComponentName(app, DeviceAdminReceiver.class)));
    }

    @Test
    public void sessionRetriesWhenServerDoesNotAnswer() {
        int before = server.getRecorded().size();
        server.dropNextRequests(1);

        assertTrue(new MobitSync(app, profile).execute());

        List<String> rec = server.getRecorded().subList(before, server.getRecorded().size());
        assertEquals("OMA-DM request not answered", rec.get(0));
        // the same first message is sent again and the session goes on from it
        assertTrue(rec.get(1), rec.get(1).matches("session \\d+ message 1 from 356938035643809: header 212"));
        assertTrue(rec.toString(), rec.contains("Results ./DevInfo/DevId = 356938035643809"));
    }

    @Test
    public void sessionGivesUpAfterMaxRetries() {
        int[] code = { -2 };
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = intent.getIntExtra(EventsBroadcaster.EXTRA_CODE, -2);
            }
        }, new IntentFilter(EventsBroadcaster.EVENT_SESSION_COMPLETED));
        server.dropNextRequests(app.getResources().getInteger(R.integer.retries_max) + 1);

        assertFalse(new MobitSync(app, profile).execute());

        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, code[0]);
    }
}
