package com.welrerel.omadm.security;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** Robolectric keeps no required password complexity (API 31+ policy); this shadow does. */
@Implements(DevicePolicyManager.class)
public class ShadowRequiredComplexity extends ShadowDevicePolicyManager {
    public static int required;

    @Implementation
    protected int getRequiredPasswordComplexity() {
        return required;
    }
}
