package com.welrerel.omadm.omatree.nodes.ext.sony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.quavarel.sony.DevicePoliciesManager;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

/**
 * ./Ext/Sony/DevicePolicies through the OMA tree, on the Sony enterprise SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SonyDevicePoliciesTest {

    private static final String PREFIX = "./Ext/Sony/DevicePolicies/";

    private Application app;
    private OmaTreeEngine engine;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manager is a process-wide singleton; each test starts on its own application.
        Field instance = DevicePoliciesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminReceiver.class));
        engine = new OmaTreeEngine(app, null);
    }

    private int replace(String leaf, String data) {
        return engine.ReplaceNode(new OmaTreeItem(PREFIX + leaf, "chr", null, data));
    }

    private String get(String uri) throws Exception {
        return engine.GetNode(uri).Data;
    }

    @Test
    public void disablesTheCameraAndReadsItBack() throws Exception {
        assertEquals(200, replace("DisableCamera", "1"));
        assertEquals("1", get(PREFIX + "DisableCamera"));
        assertEquals(200, replace("DisableCamera", "0"));
        assertEquals("0", get(PREFIX + "DisableCamera"));
    }

    @Test
    public void allowlistThenDenylistOfApplications() {
        SharedPreferences lists = app.getSharedPreferences("sony_enterprise_device_policies", Context.MODE_PRIVATE);
        assertEquals(200, replace("DisableApplication", "allowlist:org.a,org.b&&block:org.c"));
        assertEquals(new HashSet<>(Arrays.asList("org.a", "org.b")), lists.getStringSet("applications_1", null));
        assertEquals(new HashSet<>(Arrays.asList("org.c")), lists.getStringSet("applications_0", null));

        assertEquals(200, replace("DisableApplication", "denylist:org.d"));
        assertEquals(new HashSet<>(Arrays.asList("org.d")), lists.getStringSet("applications_2", null));
        assertFalse(lists.contains("applications_1"));
    }

    @Test
    public void packetFilterRulesAreSetAndListed() throws Exception {
        assertEquals(200, replace("DisablePacketFilterRules", "10.0.0.1,example.org"));
        assertEquals("10.0.0.1,*\r\nexample.org,*", get(PREFIX + "DisablePacketFilterRules"));
        assertEquals(200, replace("DisablePacketFilterRules", ""));
        assertEquals("", get(PREFIX + "DisablePacketFilterRules"));
    }

    @Test
    public void featureTheDeviceLacksIsRefusedAndNotListed() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        assertEquals(401, replace("DisableNFC", "1"));
        assertEquals("0", get(PREFIX + "DisableNFCIsSupported"));
        assertEquals("1", get(PREFIX + "DisableCameraIsSupported"));
        String supported = get("./Ext/Sony/DevicePolicies");
        assertFalse(supported.contains("DisableNFC"));
        assertTrue(supported.contains("DisableSettings"));
    }
}
