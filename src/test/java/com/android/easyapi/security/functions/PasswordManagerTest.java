package com.android.easyapi.security.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.android.easyapi.device.functions.DeviceAdminController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordManagerTest {

    @Test
    public void setsPasswordRulesThroughTheAdmin() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(context, "org.example.Admin");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(component);

        DeviceAdminController admin = new DeviceAdminController(context, component);
        assertTrue(admin.enableAdmin());
        PasswordManager passwords = admin.createProxy(PasswordManager.class);
        passwords.setMinimumPasswordLength(6);
        passwords.setMaxFailedAttempts(5);
        passwords.setMaxTimeToLock(30000L);

        assertEquals(6, passwords.getMinimumPasswordLength());
        assertEquals(5, passwords.getMaxFailedAttempts());
        assertEquals(30000L, passwords.getMaxTimeToLock());
        assertEquals("HIGH", passwords.complexityName(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH));
    }
}
