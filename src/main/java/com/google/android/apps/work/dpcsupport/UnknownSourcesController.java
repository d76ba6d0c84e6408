package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.util.Log;

import java.util.Objects;

/**
 * Controller which toggles the device-wide unknown sources block through the Play Store's
 * application restrictions.
 */
@TargetApi(VERSION_CODES.LOLLIPOP)
public class UnknownSourcesController {

  /**
   * Key in the Play Store's application restrictions. True requests the device-wide
   * unknown-sources block.
   */
  static final String UNKNOWN_SOURCES_KEY = "verify_apps:device_wide_unknown_source_block";
  /**
   * Compared with the installed Play Store's versionCode. An older or missing Play Store makes
   * isUnknownSourcesBlocked report false.
   */
  static final int PLAY_STORE_MIN_VERSION = 80812500;

  private final Context context;
  private final ComponentName adminComponent;

  /**
   * Creates a new UnknownSourcesController with the given context and admin component. The
   * adminComponent should be the {@link android.app.admin.DeviceAdminReceiver} subclass that
   * clients want to set the application restrictions with.
   *
   * @param context The client's context, must not be null
   * @param adminComponent A ComponentName of the DeviceAdminReceiver, must not be null
   */
  public UnknownSourcesController(Context context, ComponentName adminComponent) {
    this.context = Objects.requireNonNull(context, "Context cannot be null");
    this.adminComponent = Objects.requireNonNull(adminComponent, "Admin component cannot be null");
  }

  /**
   * A missing Play Store package is treated the same as a too-old one.
   */
  private boolean isPlayStoreVersionOk() {
    PackageManager packageManager = context.getPackageManager();
    try {
      return packageManager.getPackageInfo("com.android.vending", 0).versionCode >= PLAY_STORE_MIN_VERSION;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("dpcsupport", "Play store not found.", e);
      return false;
    }
  }

  /**
   * Disallow the installation of apps from unknown sources by setting the device-wide block in the
   * Play Store's application restrictions.
   */
  public void disallowUnknownSources() {
    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

    Bundle oldRestrictions = devicePolicyManager.getApplicationRestrictions(adminComponent, "com.android.vending");
    // Copies the current restrictions so that other keys set for the Play Store survive, because
    // setApplicationRestrictions replaces the whole bundle.
    Bundle newRestrictions = new Bundle(oldRestrictions);

    newRestrictions.putBoolean(UNKNOWN_SOURCES_KEY, true);

    devicePolicyManager.setApplicationRestrictions(adminComponent, "com.android.vending", newRestrictions);
  }

  /**
   * Allow the installation of apps from unknown sources by clearing the device-wide block in the
   * Play Store's application restrictions.
   */
  public void allowUnknownSources() {
    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

    Bundle oldRestrictions = devicePolicyManager.getApplicationRestrictions(adminComponent, "com.android.vending");
    Bundle newRestrictions = new Bundle(oldRestrictions);

    // Written as false rather than removed, so the key stays present in the bundle.
    newRestrictions.putBoolean(UNKNOWN_SOURCES_KEY, false);

    devicePolicyManager.setApplicationRestrictions(adminComponent, "com.android.vending", newRestrictions);
  }

  /**
   * Returns what the current unknown source block level is. Will return true if the Play Store
   * application restriction {@value UNKNOWN_SOURCES_KEY} is set to true and the Play Store version
   * is at least {@value PLAY_STORE_MIN_VERSION}.
   */
  public boolean isUnknownSourcesBlocked() {
    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

    Bundle currentRestrictions =
        devicePolicyManager.getApplicationRestrictions(adminComponent, "com.android.vending");

    // getBoolean gives false when the key was never set. The version check runs only when the flag
    // is true.
    return currentRestrictions.getBoolean(UNKNOWN_SOURCES_KEY) && isPlayStoreVersionOk();
  }
}
