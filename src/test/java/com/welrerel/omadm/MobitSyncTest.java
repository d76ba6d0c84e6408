package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.welrerel.omadm.db.Profile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class MobitSyncTest {
    private Application app;
    private ManagementServer server;
    private Profile profile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        Shadows.shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setImei("356938035643809");

        List<String> commands = Arrays.asList("Get ./DevInfo/DevId", "Replace ./TerminalSecurity/DeviceLock/LockCodeMinLength 6");
        server = new ManagementServer("447700900123", "123456", "https://127.0.0.1/dm", commands);
        server.makeCertificate(new File("target/standin-test"));
        int port = server.listen(0);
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
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sessionAnswersGetAndAppliesReplace() {
        assertTrue(new MobitSync(app, profile).execute());

        List<String> rec = server.getRecorded();
        assertTrue(rec.toString(), rec.stream().anyMatch(l -> l.startsWith("Status Get ./DevInfo/DevId -> 200")));
        assertTrue(rec.toString(), rec.stream().anyMatch(l -> l.matches("Results ./DevInfo/DevId = .+")));
        assertTrue(rec.toString(), rec.contains("Status Replace ./TerminalSecurity/DeviceLock/LockCodeMinLength -> 200"));
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        assertEquals(6, dpm.getPasswordMinimumLength(new ComponentName(app, DeviceAdminReceiver.class)));
    }

    @Test
    public void sessionRetriesWhenServerDoesNotAnswer() {
        server.dropFirstRequests(1);

        assertTrue(new MobitSync(app, profile).execute());

        List<String> rec = server.getRecorded();
        assertTrue(rec.toString(), rec.contains("OMA-DM request 1 not answered"));
        // the same first message is sent again and the session goes on from it
        assertTrue(rec.toString(), rec.stream().anyMatch(l -> l.matches("session \\d+ message 1 from .*: header 212")));
        assertTrue(rec.toString(), rec.stream().anyMatch(l -> l.matches("Results ./DevInfo/DevId = .+")));
    }
}
