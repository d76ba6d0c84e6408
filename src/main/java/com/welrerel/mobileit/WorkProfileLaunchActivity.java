/*
 * Shows a loading layout and logs the two activation URL resources. When the app is the DPC device
 * owner it opens ActivationActivity; otherwise it stays on the loading screen.
 */
package com.welrerel.mobileit;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class WorkProfileLaunchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);

        String msisdnURL = getString(R.string.msisdn_activation_url);
        String activationURL = getString(R.string.activation_url);
        LogUtils.info("hahao", "msisdnURL: " + msisdnURL, this);
        LogUtils.info("hahao", "activationURL: " + activationURL, this);

        LogUtils.info("Android 10", "Launcher launched", this);

        if (ProvisioningStateUtil.isDPCDeviceOwner(this)){
            Intent profileIntent = new Intent(this, ActivationActivity.class);
            startActivity(profileIntent);
            // finish() takes this screen off the back stack, so pressing Back in
            // ActivationActivity does not return to the loading layout.
            finish();
        }
    }
}
