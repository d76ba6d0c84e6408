package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.samsung.android.knox.license.EnterpriseLicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void knoxLicenceIsRefusedAndTheRefusalStored() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final License license = License.getInstance(context);
        assertEquals("com.welrerel.mdm.LicenseControl", license.getClass().getName());

        // activateLicense waits for the status broadcast, which the main looper delivers
        Thread activation = new Thread(() -> license.activateLicense("ANY-KEY-1234"));
        activation.start();
        for (int i = 0; i < 500 && activation.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            activation.join(10);
        }
        assertFalse(activation.isAlive());
        assertEquals(EnterpriseLicenseManager.ERROR_INVALID_LICENSE,
                new ActivationPreferences(context).getSamsungLicenseStatus());
    }
}
