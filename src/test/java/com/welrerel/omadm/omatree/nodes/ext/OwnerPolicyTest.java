package com.welrerel.omadm.omatree.nodes.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;

import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** The device owner and work profile policy nodes: a restriction, a hidden package, a permission grant. */
@RunWith(RobolectricTestRunner.class)
public class OwnerPolicyTest {

    private static final String PACKAGE = "com.example.app";
    private static final String HIDDEN = "com.example.games";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private ShadowDevicePolicyManager shadowDpm;

    @Before
    public void setUp() {
        shadowDpm = shadowOf(dpm);
        shadowDpm.setActiveAdmin(admin);
        for (String name : new String[] { PACKAGE, HIDDEN }) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.packageName = "android";
        shadowOf(app.getPackageManager()).addPermissionInfo(camera);
    }

    private void setsAndReads(String path, String restriction) throws Exception {
        OmaTreeEngine engine = new OmaTreeEngine(app, null);
        assertEquals(200, engine.ReplaceNode(new OmaTreeItem(path + "/Restrictions/" + restriction, "int", null, "1")));
        assertEquals("1", engine.GetNode(path + "/Restrictions/" + restriction).Data);

        assertEquals(200, engine.ReplaceNode(new OmaTreeItem(path + "/Package/Deactivate", "chr", null, HIDDEN)));
        assertTrue(dpm.isApplicationHidden(admin, HIDDEN));
        assertEquals("0", engine.GetNode(path + "/Package/" + HIDDEN + "/IsActive").Data);

        String permission = path + "/Package/" + PACKAGE + "/Permissions/" + Manifest.permission.CAMERA;
        assertEquals(200, engine.ReplaceNode(new OmaTreeItem(permission, "int", null, "" + DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)));
        assertEquals("" + DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, engine.GetNode(permission).Data);
    }

    @Test
    public void deviceOwnerPolicy() throws Exception {
        shadowDpm.setDeviceOwner(admin);
        setsAndReads("./Ext/DeviceOwnerPolicy", "ConfigWifi");
    }

    @Test
    public void workProfilePolicy() throws Exception {
        shadowDpm.setProfileOwner(admin);
        setsAndReads("./Ext/WorkProfilePolicy", "ModifyAccounts");
    }
}
