package com.welrerel.mobileit.work;

import static org.junit.Assert.assertEquals;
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
import com.welrerel.mobileit.ErrorActivity;
import com.welrerel.mobileit.utils.ActivationError;
import com.welrerel.omadm.ActivationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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

    /** Below API 31 a failure is shown; newer versions retry later instead. */
    @Test
    @Config(sdk = 30)
    public void workingEnvironmentFailureEndsOnTheErrorScreen() throws Exception {
        WorkTestDevice.setUp(app, true); // no Play services installed

        Activity activity = Robolectric.buildActivity(ActivateDeviceOwnerActivity.class).setup().get();
        WorkTestDevice.waitFor(activity::isFinishing);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ActivationError.getMessage(app, 538), next.getStringExtra("message"));
    }
}
