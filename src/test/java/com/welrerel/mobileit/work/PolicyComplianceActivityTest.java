package com.welrerel.mobileit.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PersistableBundle;

import com.welrerel.omadm.ActivationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyComplianceActivityTest {

    @Test
    public void zeroTouchExtrasStoreTheIdentityAndAddTheWifiNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        WorkTestDevice.setUp(app, true);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("ztp_extra_identifier", "447700900123");
        extras.putString("ztp_extra_activation_code", "123456");
        extras.putString("ztp_extra_wifi_ssid", "corp");
        extras.putString("ztp_extra_wifi_key", "secret123");
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);

        Activity activity = Robolectric.buildActivity(PolicyComplianceActivity.class, intent).setup().get();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ActivationPreferences prefs = new ActivationPreferences(app);
        assertEquals("447700900123", prefs.getMsisdn());
        assertEquals("123456", prefs.getActivationCode());
        WifiManager wifi = app.getSystemService(WifiManager.class);
        assertTrue(wifi.getConfiguredNetworks().stream().anyMatch(c -> "\"corp\"".equals(c.SSID)));
    }

    @Test
    public void workModeWithoutOwnerRightsStillCompletes() {
        Application app = RuntimeEnvironment.getApplication();
        WorkTestDevice.setUp(app, false);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("ztp_extra_activation_mode", "WORK");
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);

        Activity activity = Robolectric.buildActivity(PolicyComplianceActivity.class, intent).setup().get();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
