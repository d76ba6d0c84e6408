package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/** Not part of the public API. Sets user restrictions as the admin. */
class AdminRestrictionsHelper {

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;

    AdminRestrictionsHelper(Context context, ComponentName adminComponent) {
        this.devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.adminComponent = adminComponent;
    }

    void applyRestrictions(List<String> restrictions) {
        for (String restriction : restrictions) {
            devicePolicyManager.addUserRestriction(adminComponent, restriction);
        }
    }
}
