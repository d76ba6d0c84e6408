package com.welrerel.omadm.androidforwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.activities.DialogActivity;
import com.welrerel.omadm.security.ShadowRequiredComplexity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRequiredComplexity.class)
public class PolicyComplianceManagerTest {

    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private ActivationPreferences prefs;

    @Before
    public void deviceOwnerWithAWeakPassword() {
        app = RuntimeEnvironment.getApplication();
        prefs = new ActivationPreferences(app);
        prefs.reset();
        prefs.setAppActivationStatus(true);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, DeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        ShadowRequiredComplexity.required = DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
        shadowOf(dpm).setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
    }

    @Test
    public void hidesUserAppsWhileNonCompliantAndShowsThemAgainOnceCompliant() {
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        shadowOf(app.getPackageManager()).installPackage(mail);
        prefs.setPPDefianceAction("2");

        PolicyComplianceManager.applyNonComplianceAction(app);
        assertTrue(dpm.isApplicationHidden(admin, "org.example.mail"));
        assertTrue(prefs.getPPDefianceHiddenUserApps().contains("org.example.mail"));

        shadowOf(dpm).setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        PolicyComplianceManager.applyNonComplianceAction(app);
        assertFalse(dpm.isApplicationHidden(admin, "org.example.mail"));
        assertEquals("", prefs.getPPDefianceHiddenUserApps());
    }

    @Test
    public void alertActionShowsTheServerMessage() throws Exception {
        prefs.setPPDefianceAction("1");
        prefs.setPPDefianceMsg("Set a stronger password");

        PolicyComplianceManager.applyNonComplianceAction(app);
        Intent dialog = null;
        for (int i = 0; i < 250 && dialog == null; i++) {
            Thread.sleep(20);
            dialog = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(dialog);
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Set a stronger password", dialog.getStringExtra("Message"));
    }
}
