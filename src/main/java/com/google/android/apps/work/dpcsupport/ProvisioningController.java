/*
 * Runs provisioning as a chain of steps, each starting the next from its own success path. First
 * provision checks preconditions, applies some owner settings and disables enroller sync. Then the
 * Play Store is checked and, if needed, downloaded and installed. Next Play Services is checked
 * and, if needed, updated after checkin. Finally enroller accounts are removed and the work
 * authenticator is enabled. Progress is reported as fractions from 0.05 to 1.0, and each branch
 * ends in callback success or failure. The callback is shared state set in provision, so no other
 * step may run before provision.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.util.Log;

import annotation.EntryPointForCompat;
import annotation.KeepForCompat;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.io.InputStream;
import java.util.Collections;

/** Not part of the public API. */
class ProvisioningController {

    /**
     * When the device has this system feature, the device-provisioned check in provision is not
     * required.
     */
    @KeepForCompat
    static final String ARC_DEVICE_MANAGEMENT_FEATURE = "org.chromium.arc.device_management";
    /**
     * Checked by PermissionVerifier before any provisioning work starts.
     * KILL_BACKGROUND_PROCESSES, for example, is needed by killPlayApp.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
            "android.permission.GET_ACCOUNTS",
            "android.permission.KILL_BACKGROUND_PROCESSES",
            "android.permission.MANAGE_ACCOUNTS",
            "android.permission.WRITE_SYNC_SETTINGS",
            "com.google.android.providers.gsf.permission.READ_GSERVICES"
    };

    /**
     * Progress milestones in step order: download 0.05 to 0.25, install done 0.40, Play Services
     * 0.45 to 0.70, accounts done 0.80, authenticator done 1.00.
     */
    static final float PROGRESS_5_PERCENT = 0.05f;
    static final float PROGRESS_25_PERCENT = 0.25f;
    static final float PROGRESS_40_PERCENT = 0.40f;
    static final float PROGRESS_45_PERCENT = 0.45f;
    static final float PROGRESS_70_PERCENT = 0.70f;
    static final float PROGRESS_80_PERCENT = 0.80f;
    static final float PROGRESS_COMPLETE = 1.00f;

    private final Context context;
    private final ComponentName adminComponent;
    private final Handler handler;
    private final DevicePolicyManager devicePolicyManager;
    private final DeviceAdminChecker deviceAdminHelper;
    private final boolean autoEnableAuthenticator;

    private PlayVersionChecker packageVersionChecker;
    private final PermissionHelper permissionHelper;
    private final EnrollerAccountSyncDisabler enrollerAccountSyncDisabler;
    private final AdminRestrictionsHelper adminRestrictionsHelper;

    /**
     * Set in provision; fail, succeed and reportProgress dereference it.
     */
    private ProvisioningCallback callback;

    /**
     * Builds the default helpers; the other constructor lets callers supply their own.
     */
    ProvisioningController(Context context, ComponentName adminComponent, Handler handler,
            boolean autoEnableAuthenticator) {
        this(context, adminComponent, handler, autoEnableAuthenticator,
                new PermissionHelper(context),
                new EnrollerAccountSyncDisabler(context),
                new AdminRestrictionsHelper(context, adminComponent));
    }

    @KeepForCompat
    ProvisioningController(Context context, ComponentName adminComponent, Handler handler,
            boolean autoEnableAuthenticator, PermissionHelper permissionHelper,
            EnrollerAccountSyncDisabler enrollerAccountSyncDisabler,
            AdminRestrictionsHelper adminRestrictionsHelper) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.handler = handler;
        this.devicePolicyManager =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.deviceAdminHelper = new DeviceAdminChecker(context);
        this.autoEnableAuthenticator = autoEnableAuthenticator;

        this.packageVersionChecker = new PlayVersionChecker(context);
        this.permissionHelper = permissionHelper;
        this.enrollerAccountSyncDisabler = enrollerAccountSyncDisabler;
        this.adminRestrictionsHelper = adminRestrictionsHelper;
    }

    /**
     * If Play Services is current, reports 0.70 and moves on to account removal. Otherwise only a
     * device or profile owner may update it, after reporting 0.45. A missing package ends with
     * PLAY_SERVICES_NOT_FOUND.
     */
    private void ensurePlayServices() {
        Log.i("dpcsupport", "Ensuring Play Services has required version.");
        try {
            if (!packageVersionChecker.isPlayServicesUpToDate()) {
                // The larger of the two constants; it is only logged.
                int requestedVersion =
                    Math.max(PlayVersionChecker.PLAY_SERVICES_REQUIRED_VERSION, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
                Log.i("dpcsupport", "Need to update play services. Requested version: " + requestedVersion);

                if (!deviceAdminHelper.isOwnerApp()) {
                    // Play Services too old and we have no way to update it.
                    fail(ProvisioningError.PLAY_SERVICES_OUTDATED);
                    return;
                }

                reportProgress(PROGRESS_45_PERCENT);
                updatePlayServices();
            } else {
                reportProgress(PROGRESS_70_PERCENT);
                Log.i("dpcsupport", "Play Services already has required version.");
                removeEnrollerAccounts();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play services not found.", e);
            fail(ProvisioningError.PLAY_SERVICES_NOT_FOUND);
        }
    }

    /**
     * First step of the chain. An outdated Play Store can only be replaced by a device owner on M
     * or later, so profile owners and older releases fail here.
     */
    private void ensurePlayStore() {
        Log.i("dpcsupport", "Ensuring Play Store has required version.");
        try {
            if (!packageVersionChecker.isPlayStoreUpToDate()) {

                if (!deviceAdminHelper.isDeviceOwnerApp() || VERSION.SDK_INT < VERSION_CODES.M) {
                    // Only a device owner on M or later can download the Play Store.
                    fail(ProvisioningError.PLAY_STORE_OUTDATED);
                    return;
                }

                reportProgress(PROGRESS_5_PERCENT);
                downloadPlayStore();
            } else {
                reportProgress(PROGRESS_40_PERCENT);
                Log.i("dpcsupport", "Play Store is already up to date.");
                ensurePlayServices();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play store not found.", e);
            fail(ProvisioningError.PLAY_STORE_NOT_FOUND);
        }
    }

    private void downloadPlayStore() {
        Log.i("dpcsupport", "Downloading Play Store.");
        new PlayStoreDownloader(context, handler).start(new PlayStoreDownloader.DownloadListener() {
            @Override
            public void onProgress(float progress) {
                // Maps download progress from 0 to 1 into 0.05 to 0.25; for example, 0.5 becomes
                // 0.05 + 0.1 = 0.15.
                reportProgress(PROGRESS_5_PERCENT + (progress * 0.2F));
            }

            @Override
            public void onFailure(ProvisioningError error) {
                fail(error);
            }

            @Override
            public void onSuccess(InputStream inputStream) {
                Log.i("dpcsupport", "Play Store download complete.");
                reportProgress(PROGRESS_25_PERCENT);
                installPlayStore(inputStream);
            }
        });
    }

    /**
     * With auto-enable off, success is reported without the 1.0 progress step, so the last
     * progress seen is 0.80.
     */
    private void enableAccountAuthenticator() {
        if (!autoEnableAuthenticator) {
            succeed();
            return;
        }

        Log.i("dpcsupport", "Enabling work account authenticator.");
        ProvisioningError error =
            new AuthenticatorEnabler(context, adminComponent, deviceAdminHelper, permissionHelper)
                    .enable();

        // A null error from enable() means the authenticator was enabled.
        if (error == null) {
            reportProgress(PROGRESS_COMPLETE);
            succeed();
        } else {
            fail(error);
        }
    }

    private void fail(ProvisioningError error) {
        callback.onFailure(error);
    }

    private void installPlayStore(InputStream inputStream) {
        Log.i("dpcsupport", "Installing Play Store.");
        new PlayStoreInstaller(context, adminComponent, handler).start(
                inputStream,
                new ProvisioningCallback() {
                    @Override
                    public void onFailure(ProvisioningError error) {
                        fail(error);
                    }

                    @Override
                    public void onSuccess() {
                        Log.i("dpcsupport", "Play Store installation complete.");
                        reportProgress(PROGRESS_40_PERCENT);
                        ensurePlayServices();
                    }
                });
    }

    /**
     * True only when the global DEVICE_PROVISIONED setting is 1; an unset value reads as 0.
     */
    private boolean isDeviceProvisioned() {
        return (android.provider.Settings.Global.getInt(
                context.getContentResolver(),
                android.provider.Settings.Global.DEVICE_PROVISIONED, 0) == 1);
    }

    /**
     * Only a profile owner kills the Play app's background processes; device owners return without
     * doing anything.
     */
    private void killPlayApp() {
        if (!deviceAdminHelper.isProfileOwnerApp()) {
            return;
        }
        Log.i("dpcsupport", "Trying to kill Play app.");
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses("com.android.vending");
    }

    /**
     * Non-device-owners skip removal and go straight to 0.80 and the authenticator step. For
     * device owners the removal blocks this thread, possibly for minutes.
     */
    private void removeEnrollerAccounts() {
        // Only the device owner removes the enroller accounts.
        if (!deviceAdminHelper.isDeviceOwnerApp()) {
            reportProgress(PROGRESS_80_PERCENT);
            enableAccountAuthenticator();
            return;
        }
        Log.i("dpcsupport", "Removing enroller accounts.");
        if (new EnrollerAccountRemover(context).removeEnrollerAccounts()) {
            reportProgress(PROGRESS_80_PERCENT);
            enableAccountAuthenticator();
        } else {
            fail(ProvisioningError.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
        }
    }

    private void succeed() {
        callback.onSuccess();
    }

    /**
     * Waits for checkin first, then kills the Play app and starts PlayServicesUpdater. When the
     * update finishes, the chain continues with account removal.
     */
    private void updatePlayServices() {
        final ProvisioningCallback updateCallback = new ProvisioningCallback() {
            @Override
            public void onFailure(ProvisioningError error) {
                fail(error);
            }

            @Override
            public void onProgressChange(float progress) {
                // Maps update progress into 0.45 to 0.70; for example, 0.4 becomes 0.45 + 0.1 =
                // 0.55.
                reportProgress(PROGRESS_45_PERCENT + (progress * 0.25F));
            }

            @Override
            public void onSuccess() {
                reportProgress(PROGRESS_70_PERCENT);
                removeEnrollerAccounts();
            }
        };

        CheckinWaiter checkinWaiter = new CheckinWaiter(context, handler);
        checkinWaiter.ensureCheckin(new ProvisioningCallback() {
            @Override
            public void onFailure(ProvisioningError error) {
                fail(error);
            }

            @Override
            public void onSuccess() {
                killPlayApp();

                Log.i("dpcsupport", "Updating Play Services.");
                new PlayServicesUpdater(context, handler).start(updateCallback);
            }
        });
    }

    private void reportProgress(float progress) {
        callback.onProgressChange(progress);
    }

    private boolean hasArcFeature() {
        return context.getPackageManager().hasSystemFeature(ARC_DEVICE_MANAGEMENT_FEATURE);
    }

    /**
     * Preconditions are checked in order: ARC feature or provisioned device, then manifest
     * permissions, then the library version constant. Each has its own log message, but all report
     * FAILED_PRECONDITION.
     */
    @EntryPointForCompat
    void provision(ProvisioningCallback callback) {
        // Stored first because even the precondition failure at the end reports through it.
        this.callback = callback;

        String errorMessage;
        if (hasArcFeature() || isDeviceProvisioned()) {
            PermissionVerifier verifier = new PermissionVerifier(context, adminComponent, deviceAdminHelper);
            if (verifier.verify(REQUIRED_PERMISSIONS)) {
                // Compares the GOOGLE_PLAY_SERVICES_VERSION_CODE constant of the linked library,
                // not the version installed on the device.
                if (GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE >= PlayVersionChecker.PLAY_SERVICES_REQUIRED_VERSION) {
                    // Runs only on exactly API level O, and only for a profile owner.
                    if (VERSION.SDK_INT == VERSION_CODES.O && deviceAdminHelper.isProfileOwnerApp()) {
                        // On Android O profile owners, make sure Chrome is enabled and cannot be uninstalled.
                        try {
                          // MATCH_UNINSTALLED_PACKAGES lets the lookup find Chrome even when it is
                          // not installed for this user, so the FLAG_INSTALLED test can decide
                          // whether to enable it.
                          final PackageInfo chromePackageInfo = context.getPackageManager().getPackageInfo("com.android.chrome", PackageManager.MATCH_UNINSTALLED_PACKAGES);
                          if ((chromePackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                              Log.i("dpcsupport", "Enabling Chrome");
                              devicePolicyManager.enableSystemApp(adminComponent, "com.android.chrome");
                          }
                          Log.i("dpcsupport", "Prevent uninstall of Chrome");
                          devicePolicyManager.setUninstallBlocked(adminComponent, "com.android.chrome", true);
                        } catch(PackageManager.NameNotFoundException e) {
                            // A missing Chrome is only logged, and provisioning continues.
                            Log.w("dpcsupport", "Chrome not found.", e);
                        }
                    }
                    // Runs before the Play Store step and does nothing unless the app is device
                    // owner.
                    enrollerAccountSyncDisabler.disableEnrollerAccountSync();
                    if (deviceAdminHelper.isProfileOwnerApp() || deviceAdminHelper.isDeviceOwnerApp()) {
                      // Called with an empty list, and only for device or profile owners.
                      adminRestrictionsHelper.applyRestrictions(Collections.emptyList());
                    }
                    // Starts the asynchronous chain; the return skips the shared failure tail
                    // below.
                    ensurePlayStore();
                    return;
                }
                errorMessage = "Must have gmscore sdk version at least 11200000";
            } else {
                errorMessage = "Must have expected permissions in manifest for provisioning.";
            }
        } else {
            errorMessage =
                "SetupWizard is still running. Please wait for onProfileProvisioningComplete "
                + "before calling";
        }
        Log.e("dpcsupport", errorMessage);
        fail(ProvisioningError.FAILED_PRECONDITION);
    }
}
