package com.welrerel.mobileit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.welrerel.mobileit.utils.ActivationError;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.LocalBroadcasts;
import com.welrerel.omadm.Session;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.smsparsers.BootstrapParser3;

import java.io.File;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import standin.ManagementServer;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    private static final String MSISDN = "447700900123";

    private Application app;
    private static ManagementServer server;
    private static int port;

    @Before
    public void setUp() throws Exception {
        // one stand-in (and certificate) for the class, made inside the test's sandbox
        if (server == null) {
            server = new ManagementServer(MSISDN, "123456", "https://127.0.0.1/dm", Arrays.asList("Get ./DevInfo/DevId"));
            server.makeCertificate(new File("target/standin-test"));
            port = server.listen(0);
        }
        app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Types MSISDN and code as ActivationActivity stores them, then opens LoadingActivity. */
    private void activate(String code) {
        ActivationPreferences prefs = new ActivationPreferences(app);
        prefs.setMsisdn(MSISDN);
        prefs.setActivationCode(code);
        prefs.setWPActivationUrl("https://127.0.0.1:" + port + "/mdm");
        Robolectric.buildActivity(LoadingActivity.class, new Intent(app, LoadingActivity.class).putExtra("msisdn", MSISDN)).setup();
    }

    private Intent waitFor(java.util.function.Supplier<Intent> next) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent intent = next.get();
            if (intent != null)
                return intent;
            Thread.sleep(50);
        }
        return null;
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcasts.forget();
    }

    @Test
    public void activationRunsFirstSessionAndOpensMainMenu() throws Exception {
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        activate("123456");

        Intent start = waitFor(shadowApp::getNextStartedService);
        assertNotNull(start);
        assertEquals(Session.class.getName(), start.getComponent().getClassName());
        Profile profile = (Profile) start.getSerializableExtra(Session.EXTRA_PROFILE);
        assertEquals("https://127.0.0.1/dm", profile.server_address);
        assertTrue(ActivationUtils.isProfileInstalled(app));

        // the stand-in listens on a free port here rather than on 443
        profile.server_address = "https://127.0.0.1:" + port + "/dm";
        start.putExtra(Session.EXTRA_PROFILE, profile);
        Robolectric.buildService(Session.class, start).create().startCommand(0, 1);

        Intent next = waitFor(shadowApp::getNextStartedActivity);
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new ActivationPreferences(app).getAppActivationStatus());
        assertTrue(server.getRecorded().contains("Results ./DevInfo/DevId = 356938035643809"));
    }

    @Test
    public void samsungExceptionActivatesWithoutTheLicenceStep() throws Exception {
        // the stand-in holds no Knox key, so it answers "whitelist" with 404
        ShadowBuild.setManufacturer("samsung");
        activate("123456");

        Intent start = waitFor(Shadows.shadowOf(app)::getNextStartedService);
        assertEquals(Session.class.getName(), start.getComponent().getClassName());
        assertTrue(server.getRecorded().contains("activate.php action=whitelist msisdn=" + MSISDN));
        assertFalse(server.getRecorded().contains("activate.php action=license msisdn=" + MSISDN));
    }

    @Test
    public void truncatedBootstrapIsRefusedWithoutACrash() {
        // 16-byte digest, the type, then a user-name entry of five bytes cut short after three
        byte[] message = new byte[22];
        message[16] = BootstrapParser3.MDM_ACTIVATION_SMS;
        System.arraycopy(new byte[] { 'F', 5, '1', '2', '3' }, 0, message, 17, 5);

        assertFalse(new BootstrapParser3(app, message).isValid());
    }

    @Test
    public void bootstrapIsRefusedWithoutTheServersProfile() throws Exception {
        // 16-byte digest, the type, then the user name and temporary password
        byte[] message = new byte[31];
        message[16] = BootstrapParser3.MDM_ACTIVATION_SMS;
        System.arraycopy(new byte[] { 'F', 5, '1', '2', '3', '4', '5', 'G', 5, 't', 'e', 'm', 'p', '1' }, 0, message, 17, 14);
        int closed;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        new ActivationPreferences(app).setWPActivationUrl("https://127.0.0.1:" + closed + "/mdm");
        assertFalse(new BootstrapParser3(app, message).isValid());

        // the stand-in refuses an unknown MSISDN with an empty answer
        new ActivationPreferences(app).setWPActivationUrl("https://127.0.0.1:" + port + "/mdm");
        assertFalse(new BootstrapParser3(app, message).isValid());
    }

    @Test
    public void wrongCodeEndsOnErrorActivity() throws Exception {
        activate("654321");

        Intent next = waitFor(Shadows.shadowOf(app)::getNextStartedActivity);
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ActivationError.getMessage(app, 410), next.getStringExtra("message"));
    }
}
