package com.welrerel.mobileit.work;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.BaseLayoutActivity;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.omadm.androidforwork.ProvisioningManager;

/**
 * Starts the system's work-profile provisioning for a device whose preferences ask for
 * profile-owner activation. Activation goes on inside the new profile, where
 * DeviceAdminReceiver.onProfileProvisioningComplete relaunches the app with launch_activation.
 */
public class ProfileActivationActivity extends BaseLayoutActivity {

    private static final String TAG = "ProfileActivationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);
        if (savedInstanceState == null) {
            LogUtils.logTagged(TAG, "Starting managed profile provisioning", this);
            new ProvisioningManager(this).provisionMPForResult();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != ProvisioningManager.REQUEST_PROVISION_MANAGED_PROFILE) {
            return;
        }
        LogUtils.logTagged(TAG, "Profile provisioning result: " + resultCode, this);
        if (resultCode != Activity.RESULT_OK) {
            Navigation.showErrorActivity(this, getString(R.string.err_afw_prov_failed), 2);
        }
        finish();
    }
}
