// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls.
package com.samsung.android.knox.devicesecurity;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

/** The device's password policy. */
public class PasswordPolicy {

    private final Context context;

    public PasswordPolicy(Context context) {
        this.context = context;
    }

    /** Makes the user change the password now: opens the system's set-new-password screen. */
    public boolean enforcePwdChange() {
        context.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
