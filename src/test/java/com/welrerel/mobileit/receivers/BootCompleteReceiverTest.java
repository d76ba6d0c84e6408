package com.welrerel.mobileit.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.Scheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void deactivate() {
        // The settings database is shared by the whole test process.
        new ActivationPreferences(app).setAppActivationStatus(false);
    }

    @Test
    public void bootWhenNotActivatedRelaunchesTheActivationScreen() {
        new ActivationPreferences(app).setAppActivationStatus(false);

        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootWhenActivatedStartsTheServiceAndTheScheduler() {
        new ActivationPreferences(app).setAppActivationStatus(true);

        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundBroadcastService.class.getName(), service.getComponent().getClassName());
        assertTrue(Scheduler.isScheduled(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
