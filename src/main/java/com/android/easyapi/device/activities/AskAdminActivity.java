package com.android.easyapi.device.activities;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Asks the user to activate a device admin component. */
public class AskAdminActivity extends WaitingActivity {

    private static final String EXTRA_ADMIN = "com.android.easyapi.ADMIN";

    /**
     * Shows the system "activate device admin" screen and waits for the user.
     *
     * @return TRUE when the admin was activated, FALSE when refused, null when no answer came
     *         within timeout milliseconds
     */
    public static Boolean requestAdmin(Context context, ComponentName admin, long timeout) {
        return startAndWait(context, new Intent(context, AskAdminActivity.class).putExtra(EXTRA_ADMIN, admin), timeout);
    }

    @Override
    protected void onRequest() {
        startActivityForResult(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, (ComponentName) getIntent().getParcelableExtra(EXTRA_ADMIN)), REQUEST_CODE);
    }
}
