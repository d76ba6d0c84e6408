package com.welrerel.omadm.omatree.nodes.ext.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.db.WifiConfigDBSamsung;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.nodes.ext.samsung.receivers.WifiStateReceiverSamsung;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SamsungNodesTest {

    private static final String POLICY = "./Ext/Samsung/Policy/";

    private Context context;
    private OmaTreeEngine engine;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        engine = new OmaTreeEngine(context, null);
        engine.ExecuteNode("./ClearCache");
    }

    private static OmaTreeItem item(String uri, String data) {
        return new OmaTreeItem(uri, "chr", null, data);
    }

    private String get(String uri) throws Exception {
        return engine.GetNode(uri).Data;
    }

    @Test
    public void securityStorageEncryptionAndAdminRemovable() throws Exception {
        String security = "./Ext/Samsung/Management/Security/";
        assertEquals(200, engine.ReplaceNode(item(security + "AllowInternalStorageEncryption", "1")));
        assertEquals("1", get(security + "AllowInternalStorageEncryption"));
        assertEquals(200, engine.ReplaceNode(item(security + "AllowAdminRemove", "0")));
        assertEquals("0", get(security + "AllowAdminRemove"));
        assertEquals(200, engine.ReplaceNode(item(security + "AllowAdminRemove", "1")));
        assertEquals("1", get(security + "AllowAdminRemove"));
    }

    @Test
    public void apnAddedListedPreferredAndDeleted() throws Exception {
        String apns = POLICY + "Apns";
        assertEquals(200, engine.AddNode(item(apns + "/1", null)));
        assertEquals(200, engine.AddNode(item(apns + "/1/Name", "Example data")));
        assertEquals(200, engine.AddNode(item(apns + "/1/ApnName", "internet.example")));
        assertEquals(200, engine.AddNode(item(apns + "/1/Mcc", "001")));
        assertEquals(200, engine.AddNode(item(apns + "/1/Port", "8080")));
        engine.CommitAdd(item(apns + "/1", null));

        String id = get(apns + "/LastAddedId");
        assertTrue(get(apns).contains("/" + id));
        assertEquals("internet.example", get(apns + "/" + id + "/ApnName"));
        assertEquals("Example data", get(apns + "/" + id + "/Name"));
        assertEquals(200, engine.ExecuteNode(apns + "/PreferredApn/" + id));
        assertEquals(id, get(apns + "/PreferredApn"));
        assertEquals(200, engine.DeleteNode(apns + "/" + id));
        assertFalse(get(apns).contains("/" + id));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void applicationControlListsAndPackages() throws Exception {
        String control = POLICY + "ApplicationControl/";
        install("org.example.mail");
        install("org.example.game");
        assertEquals(200, engine.AddNode(item(control + "SystemAppsBlackList", "org.example.game")));

        assertEquals(200, engine.ReplaceNode(item(control + "Packages/org.example.mail/Allow", "0")));
        assertEquals("0", get(control + "Packages/org.example.mail/Allow"));

        assertEquals(200, engine.ReplaceNode(item(control + "WhiteList", "org.example.mail")));
        assertEquals("1", get(control + "Packages/org.example.mail/Allow"));
        assertEquals("0", get(control + "Packages/org.example.game/Allow"));
        assertEquals("1", get(control + "Packages/" + context.getPackageName() + "/Allow"));

        assertEquals(200, engine.ReplaceNode(item(control + "BlackList", "org.example.mail")));
        assertEquals("0", get(control + "Packages/org.example.mail/Allow"));
        assertEquals("1", get(control + "Packages/org.example.game/Allow"));
    }

    @Test
    public void browserSettingsReplacedAndRead() throws Exception {
        String browser = POLICY + "Browser/";
        assertEquals(200, engine.ReplaceNode(item(browser + "AllowJavascript", "0")));
        assertEquals(200, engine.ReplaceNode(item(browser + "AllowPopups", "0")));
        assertEquals(200, engine.ReplaceNode(item(browser + "AcceptCookies", "1")));
        assertEquals("0", get(browser + "AllowJavascript"));
        assertEquals("0", get(browser + "AllowPopups"));
        assertEquals("1", get(browser + "AcceptCookies"));
    }

    @Test
    public void deviceSettingsNfcAndGlobalProxy() throws Exception {
        String settings = POLICY + "DeviceSettings/";
        assertEquals(200, engine.ReplaceNode(item(settings + "AllowNFC", "0")));
        assertEquals("0", get(settings + "AllowNFC"));

        assertEquals(200, engine.AddNode(item(settings + "GlobalProxy/Hostname", "proxy.example.com")));
        assertEquals(200, engine.AddNode(item(settings + "GlobalProxy/PortNumber", "3128")));
        assertEquals(200, engine.AddNode(item(settings + "GlobalProxy/ExclusionList", "intranet.example.com")));
        assertEquals(200, engine.ExecuteNode(settings + "GlobalProxy"));

        engine.ExecuteNode("./ClearCache"); // drop what was staged, so the Get reads the device
        assertEquals("1", get(settings + "GlobalProxy"));
        assertEquals("proxy.example.com", get(settings + "GlobalProxy/Hostname"));
        assertEquals("3128", get(settings + "GlobalProxy/PortNumber"));
        assertEquals("intranet.example.com\r\n", get(settings + "GlobalProxy/ExclusionList"));
    }

    @Test
    public void vpnProfileCreatedListedAndDeleted() throws Exception {
        String vpns = POLICY + "Vpns";
        assertEquals(200, engine.AddNode(item(vpns, null)));
        assertEquals(200, engine.AddNode(item(vpns + "/ProfileName", "office")));
        assertEquals(200, engine.AddNode(item(vpns + "/ServerName", "vpn.example.com")));
        assertEquals(200, engine.AddNode(item(vpns + "/VpnType", "L2TP_IPSEC_PSK")));
        assertEquals(200, engine.AddNode(item(vpns + "/UserName", "alice")));
        assertEquals(200, engine.AddNode(item(vpns + "/L2tpSecret", "l2tp-secret")));
        assertEquals(200, engine.ExecuteNode(vpns));

        assertEquals("office", get(vpns + "/LastAddedProfile"));
        assertTrue(get(vpns).contains("office\r\n"));
        assertEquals("vpn.example.com", get(vpns + "/office/ServerName"));
        assertEquals("1", get(vpns + "/office/L2tpSecretEnable"));
        assertEquals(200, engine.DeleteNode(vpns + "/office"));
        assertFalse(get(vpns).contains("office"));
    }

    private void addPskProfile(String node, String ssid) {
        String wifi = POLICY + "WifiControl/" + node;
        assertEquals(200, engine.AddNode(item(wifi + "/SSID", ssid)));
        assertEquals(200, engine.AddNode(item(wifi + "/Security", "PSK")));
        assertEquals(200, engine.AddNode(item(wifi + "/WPAPreSharedKey", "secret-key-1")));
        assertEquals(200, engine.ExecuteNode(wifi));
    }

    @Test
    public void wifiProfileAddedListedAndDeleted() throws Exception {
        String wifi = POLICY + "WifiControl";
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        addPskProfile("1", "Office");

        String id = get(wifi + "/LastAddedId");
        assertTrue(get(wifi).contains(id));
        assertEquals("Office", get(wifi + "/" + id + "/SSID"));
        assertEquals("WPA", get(wifi + "/" + id + "/Security"));
        assertEquals(200, engine.DeleteNode(wifi + "/" + id));
        assertFalse(get(wifi).contains(id));
    }

    private int queued() {
        WifiConfigDBSamsung db = WifiConfigDBSamsung.open(context);
        int count = db.getAllConfigs().getCount();
        db.close();
        return count;
    }

    @Test
    public void wifiProfileQueuedWhileWifiIsOffIsAppliedWhenItTurnsOn() throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
        addPskProfile("2", "Cafe");
        assertEquals(1, queued());
        String noticeSsid = null;
        for (Intent notice : shadowOf((android.app.Application) context).getBroadcastIntents()) {
            if (EventsBroadcaster.EVENT_CREATE_WIFI.equals(notice.getAction())) {
                noticeSsid = notice.getStringExtra(EventsBroadcaster.EXTRA_SSID);
            }
        }
        assertEquals("\"Cafe\"", noticeSsid);
        assertEquals("", get(POLICY + "WifiControl"));

        ShadowBuild.setManufacturer("samsung");
        wifiManager.setWifiEnabled(true);
        WifiStateReceiverSamsung.getInstance().onReceive(context, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));

        String ids = get(POLICY + "WifiControl");
        assertEquals("Cafe", get(POLICY + "WifiControl/" + ids + "/SSID"));
        assertEquals(0, queued());
    }
}
