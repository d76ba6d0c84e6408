package com.welrerel.omadm.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityCheckTest {

    @Test
    public void activationTypeFollowsActivationAndOwnership() {
        Context context = RuntimeEnvironment.getApplication();
        ActivationPreferences prefs = new ActivationPreferences(context);
        prefs.reset();
        assertNull(SecurityCheck.getActivationType(context));

        prefs.setAppActivationStatus(true);
        assertEquals(SecurityCheck.ActivationType.STANDARD, SecurityCheck.getActivationType(context));
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setProfileOwner(new ComponentName(context, DeviceAdminReceiver.class));
        assertEquals(SecurityCheck.ActivationType.WORK_PROFILE, SecurityCheck.getActivationType(context));
    }
}
