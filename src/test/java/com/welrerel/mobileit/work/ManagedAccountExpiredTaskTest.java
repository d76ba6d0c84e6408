package com.welrerel.mobileit.work;

import android.app.Application;
import android.app.admin.DevicePolicyManager;

import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.EventsBroadcaster;

import java.io.File;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedAccountExpiredTaskTest.OwnerClearingDevicePolicyManager.class)
public class ManagedAccountExpiredTaskTest {

    /** Robolectric's policy manager keeps the device owner on clearDeviceOwnerApp; a device drops it. */
    @Implements(DevicePolicyManager.class)
    public static class OwnerClearingDevicePolicyManager extends ShadowDevicePolicyManager {
        static boolean cleared;

        @Implementation
        protected void clearDeviceOwnerApp(String packageName) {
            cleared |= super.isDeviceOwnerApp(packageName);
        }

        @Implementation
        @Override
        protected boolean isDeviceOwnerApp(String packageName) {
            return !cleared && super.isDeviceOwnerApp(packageName);
        }
    }

    private final ManagementServer server =
            new ManagementServer("447700900123", "123456", "https://127.0.0.1/dm", Collections.<String>emptyList());

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void accountDeletedByTheAdministratorClearsDeviceOwner() throws Exception {
        OwnerClearingDevicePolicyManager.cleared = false;
        Application app = RuntimeEnvironment.getApplication();
        WorkTestDevice.setUp(app, true);
        server.makeCertificate(new File("target/standin-afw"));
        int port = server.listen(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        server.deleteManagedAccount("work-1a2b");
        ActivationPreferences prefs = new ActivationPreferences(app);
        prefs.setMsisdn("447700900123");
        prefs.setWPActivationUrl("https://127.0.0.1:" + port);
        prefs.setAfwAccntExpired(true);
        prefs.setAfwExpiredAccountName("work-1a2b");
        ManagedAccountEventsReceiver.register(app);

        EventsBroadcaster.broadcastManagedAccountExpired(app);

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        WorkTestDevice.waitFor(() -> !dpm.isDeviceOwnerApp(app.getPackageName())
                && new ActivationPreferences(app).getAfwExpiredAccountName().isEmpty());
    }
}
