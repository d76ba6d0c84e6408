package com.welrerel.omadm.androidforwork.device.functions;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.android.easyapi.utils.LogUtils;

/**
 * The platform DevicePolicyManager with this app's DeviceAdminReceiver as the admin, for the
 * device-owner and profile-owner policies.
 */
public class DevicePolicyManager {

    private static final String TAG = "DevicePolicyManager";

    private final android.app.admin.DevicePolicyManager dpm;
    private final ComponentName admin;

    public DevicePolicyManager(Context context) {
        dpm = (android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Named by string so this wrapper does not depend on the receiver's own imports.
        admin = new ComponentName(context, "com.welrerel.omadm.DeviceAdminReceiver");
    }

    public boolean setApplicationHidden(String packageName, boolean hidden) {
        return dpm.setApplicationHidden(admin, packageName, hidden);
    }

    public boolean isApplicationHidden(String packageName) {
        return dpm.isApplicationHidden(admin, packageName);
    }

    public boolean setPermissionGrantState(String packageName, String permission, int grantState) {
        return dpm.setPermissionGrantState(admin, packageName, permission, grantState);
    }

    public int getPermissionGrantState(String packageName, String permission) {
        return dpm.getPermissionGrantState(admin, packageName, permission);
    }

    public void setPermissionPolicy(int policy) {
        dpm.setPermissionPolicy(admin, policy);
    }

    public int getPermissionPolicy() {
        return dpm.getPermissionPolicy(admin);
    }

    public Bundle getApplicationRestrictions(ComponentName admin, String packageName) {
        return dpm.getApplicationRestrictions(admin, packageName);
    }

    public void setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
        dpm.setApplicationRestrictions(admin, packageName, settings);
    }

    public void setAccountManagementDisabled(String accountType, boolean disabled) {
        dpm.setAccountManagementDisabled(admin, accountType, disabled);
    }

    public void addUserRestriction(String key) {
        dpm.addUserRestriction(admin, key);
    }

    public void setUserRestriction(String key, boolean restricted) {
        if (restricted) {
            dpm.addUserRestriction(admin, key);
        } else {
            dpm.clearUserRestriction(admin, key);
        }
    }

    public void setDeviceOwnerLockScreenInfo(CharSequence info) {
        try {
            dpm.setDeviceOwnerLockScreenInfo(admin, info);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "setDeviceOwnerLockScreenInfo: " + e);
        }
    }

    public CharSequence getDeviceOwnerLockScreenInfo() {
        try {
            return dpm.getDeviceOwnerLockScreenInfo();
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "getDeviceOwnerLockScreenInfo: " + e);
            return null;
        }
    }

    public void clearDeviceOwnerApp(String packageName) {
        try {
            dpm.clearDeviceOwnerApp(packageName);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "clearDeviceOwnerApp: " + e);
        }
    }

    public void setBackupServiceEnabled(boolean enabled) {
        try {
            dpm.setBackupServiceEnabled(admin, enabled);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "setBackupServiceEnabled: " + e);
        }
    }

    public boolean getDisallowBackupService() {
        try {
            return !dpm.isBackupServiceEnabled(admin);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "isBackupServiceEnabled: " + e);
            return false;
        }
    }

    public void setDisallowScreenCapture(boolean disabled) {
        try {
            dpm.setScreenCaptureDisabled(admin, disabled);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "setScreenCaptureDisabled: " + e);
        }
    }

    public boolean getDisallowScreenCapture() {
        try {
            return dpm.getScreenCaptureDisabled(admin);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "getScreenCaptureDisabled: " + e);
            return false;
        }
    }

    public void enableSystemApp(ComponentName admin, String packageName) {
        dpm.enableSystemApp(admin, packageName);
    }
}
