package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

// Not part of public API.
/** Small convenience class for answering simple questions about the device's admin status. */
class DeviceAdminChecker {

  private final Context context;
  private final DevicePolicyManager devicePolicyManager;

  DeviceAdminChecker(Context context) {
    this.context = context;
    this.devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  /** Return true if our DPC has an active admin component. */
  boolean isAdminActive() {
    // A null list means no admin is active. Any active admin component from this package counts,
    // not only one specific receiver.
    if (devicePolicyManager.getActiveAdmins() == null) {
      return false;
    }

    for (ComponentName component : devicePolicyManager.getActiveAdmins()) {
      if (component.getPackageName().equals(context.getPackageName())) {
        return true;
      }
    }

    return false;
  }

  /** Return true if our DPC is the device owner or profile owner. */
  boolean isOwnerApp() {
    return isDeviceOwnerApp() || isProfileOwnerApp();
  }

  /**
   * Return true if our DPC is the device owner.
   *
   * <p>Will return false if running on a pre-Lollipop device.
   */
  boolean isDeviceOwnerApp() {
    // Below Lollipop this always reports false without asking the policy manager.
    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    } else {
      return false;
    }
  }

  /**
   * Return true if our DPC is the profile owner.
   *
   * <p>Will return false if running on a pre-Lollipop device.
   */
  boolean isProfileOwnerApp() {
    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
    } else {
      return false;
    }
  }
}
