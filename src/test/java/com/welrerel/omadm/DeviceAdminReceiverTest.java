package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.welrerel.omadm.security.PolicyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ShadowDevicePolicyManager shadowDpm = shadowOf(dpm);
    private final ComponentName admin = DeviceAdminReceiver.getComponentName(app);

    @After
    public void deactivate() {
        // The settings database is shared by the whole test process.
        ActivationPreferences prefs = new ActivationPreferences(app);
        prefs.setAppActivationStatus(false);
        prefs.setAppActivationMode("");
        prefs.setMsisdn("");
        prefs.setActivationCode("");
    }

    @Test
    public void aPasswordChangeRechecksThePolicyAndDropsTheSetPasswordNotice() {
        new ActivationPreferences(app).setAppActivationStatus(true);
        shadowDpm.setActiveAdmin(admin);
        new PolicyManager(app).showSetPasswordNotification("Set a password", "Set a password", "Policy needs one");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(null, 1001));

        // No password policy is in force any more when the new password is set.
        new DeviceAdminReceiver().onReceive(app, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));

        assertNull(shadowOf(nm).getNotification(null, 1001));
    }

    @Test
    public void profileProvisioningCompleteStoresTheActivationDataAndLaunchesActivation() {
        shadowDpm.setProfileOwner(admin);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("msisdn", "12345678");
        extras.putString("activation_code", "ABC123");
        extras.putString("activation_mode", "WORK");
        extras.putString("connection_url", "https://127.0.0.1:8443/mdm");
        Intent complete = new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);

        new DeviceAdminReceiver().onReceive(app, complete);

        ActivationPreferences prefs = new ActivationPreferences(app);
        assertEquals("12345678", prefs.getMsisdn());
        assertEquals("ABC123", prefs.getActivationCode());
        assertEquals("WORK", prefs.getAppActivationMode());
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.welrerel.mobileit.ActivationActivity", launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra(DeviceAdminReceiver.LAUNCH_ACTIVATION, false));
    }
}
