package com.welrerel.mobileit.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;

import com.android.easyapi.device.activities.PopUpActivity;

import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.omadm.ActivationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ActivateDeviceOwnerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceOwnerPreparesTheWorkingEnvironmentAndGoesBackToActivation() throws Exception {
        WorkTestDevice.setUp(app, true);
        WorkTestDevice.install(app, "com.google.android.gms", 12451000);

        Activity activity = Robolectric.buildActivity(ActivateDeviceOwnerActivity.class).setup().get();
        WorkTestDevice.waitFor(activity::isFinishing);

        assertTrue(new ActivationPreferences(app).getAfwEnvSupported());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void notDeviceOwnerAsksForDeviceOwnerProvisioning() throws Exception {
        WorkTestDevice.setUp(app, false);
        // the device's notification sound, which rings while the dialog waits
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        Activity activity = Robolectric.buildActivity(ActivateDeviceOwnerActivity.class).setup().get();
        Intent[] request = new Intent[1];
        WorkTestDevice.waitFor(() -> (request[0] = shadowOf(app).getNextStartedActivity()) != null);
        Robolectric.buildActivity(PopUpActivity.class, request[0]).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        request[0] = null;
        WorkTestDevice.waitFor(() -> (request[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, request[0].getAction());

        shadowOf(activity).receiveResult(request[0], Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    /** On API 31 and up a working-environment failure goes home and relaunches later. */
    @Test
    public void workingEnvironmentFailureGoesHomeToRetryLater() throws Exception {
        new ActivationPreferences(app).reset();
        WorkTestDevice.setUp(app, true); // no Play services installed

        Activity activity = Robolectric.buildActivity(ActivateDeviceOwnerActivity.class).setup().get();
        WorkTestDevice.waitFor(activity::isFinishing);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(new ActivationPreferences(app).getAfwEnvSupported());
    }
}
