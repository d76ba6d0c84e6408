package com.welrerel.omadm.androidforwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.activities.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LostModeManagerTest {

    @Test
    public void lostModeLocksAndAnnouncesThenShowsTheLastLocationOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new ActivationPreferences(app).reset();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminReceiver.class));
        LostModeManager lostMode = new LostModeManager(app);

        lostMode.setLostMode(true);
        assertTrue(lostMode.getLostMode());
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
        boolean announced = false;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            announced |= "lost_mode".equals(i.getAction());
        assertTrue(announced);

        Calendar when = Calendar.getInstance();
        when.set(2026, Calendar.MARCH, 4, 9, 30);
        lostMode.setLastLocationDate(when.getTimeInMillis());
        lostMode.setLostMode(false);
        assertFalse(lostMode.getLostMode());

        Intent dialog = null;
        for (int i = 0; i < 250 && dialog == null; i++) {
            Thread.sleep(20);
            dialog = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(dialog);
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getStringExtra("Message").contains("04/03/2026"));
        assertTrue(dialog.getStringExtra("Message").contains("09:30"));
        assertEquals("", lostMode.getLastLocationDate());
    }
}
