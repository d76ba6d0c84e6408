package com.welrerel.omadm.omatree.nodes.ext.sony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.quavarel.sony.ConfigurationManager;
import com.welrerel.omadm.db.ApplicationtoUninstallDB;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * ./Ext/Sony/Configuration through the OMA tree, on the Sony enterprise SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SonyConfigurationTest {

    private static final String PREFIX = "./Ext/Sony/Configuration/";

    private Application app;
    private OmaTreeEngine engine;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manager is a process-wide singleton; each test starts on its own application.
        Field instance = ConfigurationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        engine = new OmaTreeEngine(app, null);
    }

    private void add(String sub, String... attributes) {
        for (int i = 0; i < attributes.length; i += 2) {
            assertEquals(200, engine.AddNode(new OmaTreeItem(PREFIX + sub + "/" + attributes[i], "chr", null, attributes[i + 1])));
        }
    }

    private String list(String sub) throws Exception {
        return engine.GetNode(PREFIX + sub + "/list").Data;
    }

    /** Adding and removing mostly run on their own thread. */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void emailAccountIsAddedListedAndRemoved() throws Exception {
        add("Email", "emailAddress", "jo@example.org", "password", "pw", "serviceType", "IMAP",
                "inServer", "imap.example.org", "inPort", "993", "outServer", "smtp.example.org", "outPort", "465");
        assertEquals(200, engine.ExecuteNode(PREFIX + "Email"));
        await(() -> list("Email").contains("jo@example.org:com.android.email"));
        assertEquals(200, engine.DeleteNode(PREFIX + "Email/jo@example.org"));
        await(() -> !list("Email").contains("jo@example.org"));

        // a port that is not a number: no account is added, and the server is told so
        add("Email", "emailAddress", "al@example.org", "password", "pw", "serviceType", "IMAP",
                "inServer", "imap.example.org", "inPort", "imaps", "outServer", "smtp.example.org", "outPort", "465");
        assertEquals(401, engine.ExecuteNode(PREFIX + "Email"));
    }

    @Test
    public void exchangeAccountIsAddedListedAndRemoved() throws Exception {
        add("Exchange", "emailAddress", "jo@corp.example", "username", "jo", "password", "pw",
                "server", "eas.corp.example", "port", "443", "security", "ssl");
        assertEquals(200, engine.ExecuteNode(PREFIX + "Exchange"));
        await(() -> list("Exchange").contains("jo@corp.example:com.android.exchange"));
        assertEquals(200, engine.DeleteNode(PREFIX + "Exchange/jo@corp.example"));
        await(() -> !list("Exchange").contains("jo@corp.example"));
    }

    @Test
    public void vpnIsAddedListedAndRemoved() throws Exception {
        add("Vpn", "name", "corp", "serverAddress", "vpn.corp.example", "ipsecPreSharedKey", "psk");
        assertEquals(200, engine.ExecuteNode(PREFIX + "Vpn"));
        assertEquals("corp", list("Vpn"));
        assertEquals(200, engine.DeleteNode(PREFIX + "Vpn/corp"));
        await(() -> list("Vpn").isEmpty());
    }

    @Test
    public void apnIsAddedForTheSimOperatorReadAndRemoved() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("20801");
        add("Apn", "ApnName", "internet.example", "Name", "Example");
        assertEquals(200, engine.ExecuteNode(PREFIX + "Apn"));
        String apns = list("Apn");
        String id = new org.json.JSONObject(apns).keys().next();
        assertEquals("internet.example", engine.GetNode(PREFIX + "Apn/" + id + "/ApnName").Data);
        assertEquals(401, engine.DeleteNode(PREFIX + "Apn/0"));
        assertEquals(200, engine.DeleteNode(PREFIX + "Apn/" + id));
        await(() -> list("Apn").equals("{}"));
    }

    @Test
    public void refusedApnLeavesNothingStagedForTheNext() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        add("Apn", "ApnName", "bad.example", "CarrierEnabled", "yes");
        assertEquals(401, engine.ExecuteNode(PREFIX + "Apn"));
        add("Apn", "ApnName", "internet.example");
        assertEquals(200, engine.ExecuteNode(PREFIX + "Apn"));
    }

    @Test
    public void applicationIsInstalledAndItsUninstallNoticed() throws Exception {
        File apk = new File(app.getFilesDir(), "app.apk");
        new FileOutputStream(apk).close();
        add("Application", "fileName", "app.apk");
        assertEquals(200, engine.ExecuteNode(PREFIX + "Application"));
        await(() -> !apk.exists()); // the install observer clears the APKs

        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "org.example.app";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        assertEquals(200, engine.DeleteNode(PREFIX + "Application/org.example.app"));
        assertTrue(shadowOf(app.getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver("org.example.app") != null);
        Intent notice = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("public_app_uninstalled", notice.getAction());
        assertEquals("org.example.app", notice.getStringExtra("packageIdentifier"));
        ApplicationtoUninstallDB db = ApplicationtoUninstallDB.open(app);
        assertEquals(1, db.fetchApplicationInfo("org.example.app").length);
        db.close();
    }
}
