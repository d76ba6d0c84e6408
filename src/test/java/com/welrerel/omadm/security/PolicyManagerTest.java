package com.welrerel.omadm.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRequiredComplexity.class)
public class PolicyManagerTest {

    @Test
    public void deviceOwnerGetsThePasswordNoticeOnlyWhileThePasswordIsTooWeak() {
        Context context = RuntimeEnvironment.getApplication();
        ActivationPreferences prefs = new ActivationPreferences(context);
        prefs.reset();
        prefs.setAppActivationStatus(true);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(context, DeviceAdminReceiver.class));
        ShadowRequiredComplexity.required = DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
        shadowOf(dpm).setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PolicyManager pm = new PolicyManager(context);
        assertFalse(pm.isCompliant());
        pm.handleNotifications();
        assertNotNull(shadowOf(nm).getNotification(1001));

        shadowOf(dpm).setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        assertTrue(pm.isCompliant());
        pm.handleNotifications();
        assertNull(shadowOf(nm).getNotification(1001));
    }
}
