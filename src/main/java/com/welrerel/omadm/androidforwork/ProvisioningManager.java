/*
 * Starts the platform provisioning flows that make this app's DeviceAdminReceiver a device owner
 * or a managed-profile owner. Each method launches the system provisioning activity for a result.
 * The host Activity then gets the outcome in onActivityResult under the matching request code.
 */
package com.welrerel.omadm.androidforwork;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

import java.util.Set;
import java.util.UUID;

public class ProvisioningManager {
    /**
     * The host Activity matches these request codes to tell the two flows apart.
     */
    public static final int REQUEST_PROVISION_MANAGED_PROFILE = 2;
    public static final int REQUEST_PROVISION_DEVICE_OWNER = 1;
    /**
     * Keys of the admin extras bundle that carries activation data into the new managed profile.
     */
    public static final String DATA_ACTIVATION_CODE = "activation_code";
    public static final String DATA_MSISDN = "msisdn";
    public static final String DATA_ACTIVATION_MODE = "activation_mode";
    public static final String DATA_CONNECTION_URL = "connection_url";
    private Activity context;

    public ProvisioningManager(Activity context) {
        this.context = context;
    }

    public void provisionDOForResult(){
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                DeviceAdminReceiver.getComponentName(context));
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED, true);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, true);
        context.startActivityForResult(intent, REQUEST_PROVISION_DEVICE_OWNER);
    }

    public void provisionMPForResult() {
        // Below Android M nothing is started, so no result arrives.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        ActivationPreferences preferences = new ActivationPreferences(context);
        // The platform hands this bundle to the admin in the new profile through
        // EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE.
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putString(DATA_ACTIVATION_CODE, preferences.getActivationCode());
        persistableBundle.putString(DATA_ACTIVATION_MODE, preferences.getAppActivationMode());
        persistableBundle.putString(DATA_MSISDN, preferences.getMsisdn());
        persistableBundle.putString(DATA_CONNECTION_URL, preferences.getWPActivationUrl());

        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                DeviceAdminReceiver.getComponentName(context));
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, false);

        // Runs only when this app is already device owner, the activation mode is "FMWP" and the
        // SDK is above O, which means API 27 or later.
        if (ProvisioningStateUtil.isDPCDeviceOwner(context)
            && preferences.getAppActivationMode().equals("FMWP")
            && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            String uuid = UUID.randomUUID().toString();
            // A fresh random id is added to the device owner's affiliation ids and sent in the
            // bundle. The profile owner has to set the same id for the two to be affiliated.
            Set<String> ids = dpm.getAffiliationIds(admin);
            ids.add(uuid);
            dpm.setAffiliationIds(admin, ids);
            persistableBundle.putString("AFFILIATION_ID", uuid);
            LogUtils.f("Affiliation", "Id is: " + uuid, context);
            intent.putExtra("android.app.extra.PROVISIONING_SKIP_USER_CONSENT", true);
        }

        // The bundle is attached last so that it includes the affiliation id when one was added.
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, persistableBundle);
        context.startActivityForResult(intent, REQUEST_PROVISION_MANAGED_PROFILE);
    }
}
