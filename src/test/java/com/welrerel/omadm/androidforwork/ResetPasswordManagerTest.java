package com.welrerel.omadm.androidforwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.activities.TokenAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordManagerTest {

    @Test
    public void tokenIsApprovedByTheUserAndThenResetsThePassword() {
        Application app = RuntimeEnvironment.getApplication();
        new ActivationPreferences(app).reset();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // the server asks for a token: it is set, stored and the user is asked to approve it
        ResetPasswordManager manager = new ResetPasswordManager(app);
        byte[] token = manager.generateRandomPasswordToken();
        assertTrue(manager.resetPasswordToken(token));
        manager.setToken(manager.encodeToken(token));
        manager.setTokenStatus(ResetPasswordManager.TokenStatus.REQUESTED);
        manager.activatePasswordToken(app);
        assertNotNull(shadowOf(nm).getNotification(ResetPasswordManager.TAG, 6326));

        // the notice opens the credential check; confirming it activates the token
        Activity screen = Robolectric.buildActivity(TokenAuthActivity.class).setup().get();
        ShadowActivity.IntentForResult confirm = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(confirm);
        shadowOf(dpm).activateResetToken(admin);
        shadowOf(screen).receiveResult(confirm.intent, Activity.RESULT_OK, null);

        assertEquals(ResetPasswordManager.TokenStatus.ACCEPTED, manager.getTokenStatus());
        assertNull(shadowOf(nm).getNotification(ResetPasswordManager.TAG, 6326));
        assertTrue(manager.resetPasswordWithToken(manager.getToken(), "2468"));
    }
}
