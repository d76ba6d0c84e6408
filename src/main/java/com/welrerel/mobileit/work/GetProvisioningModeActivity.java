/*
 * Answers the provisioning-mode request by returning RESULT_OK with the fully managed device mode
 * and finishing in onCreate.
 */
package com.welrerel.mobileit.work;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.R;

public class GetProvisioningModeActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_get_provisioning_mode);

    LogUtils.logInfo("GetProvisioningModeActivity", "More than 12", this);
    Intent resultIntent = new Intent();
    // The mode is fixed; nothing from the incoming intent is read.
    resultIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
    setResult(Activity.RESULT_OK, resultIntent);
    finish();
  }
}
