package com.google.android.apps.work.dpcsupport;

import static android.content.pm.PackageManager.GET_SIGNATURES;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import annotation.KeepForCompat;

import java.util.Arrays;

/**
 * Handler for the proxy service for setting application restrictions from other packages.
 *
 * <p>This handler only accepts messages from Play Store. It then sets the received restrictions
 * as the stored admin component.
 */
@TargetApi(VERSION_CODES.LOLLIPOP)
class ManagedConfigurationsProxyHandler extends Handler {

    /**
     * Preferences file private to this app. A stored admin component here turns the proxy on, and
     * a missing one turns it off.
     */
    private static final String PREFS_NAME =
            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler";

    private static final String KEY_ADMIN_COMPONENT = "managed_configurations_admin_component";

    /**
     * Key in the Bundle of the message to pass the package name.
     */
    @KeepForCompat
    static final String KEY_PACKAGE_NAME = "packageName";

    /**
     * Key in the Bundle of the message to pass the application restrictions bundle.
     */
    @KeepForCompat
    static final String KEY_APPLICATION_RESTRICTIONS = "applicationRestrictions";

    private final Context context;

    ManagedConfigurationsProxyHandler(Context context) {
        this.context = context;
    }

    /**
     * Disables the proxy set application restrictions by removing the stored admin component.
     *
     * @param context for writing preferences
     */
    static void disable(Context context) {
        // Passing null to putString removes the key, so getAdminComponent returns null and
        // handleMessage drops every message.
        storeAdminComponent(context, null);
        Log.i("dpcsupport", "Disabled application restrictions proxy.");
    }

    /**
     * Stores the admin component that will be used to perform the
     * {@link DevicePolicyManager#setApplicationRestrictions} calls made by the proxy.
     *
     * @param context        for writing preferences
     * @param adminComponent to store
     */
    static void enable(Context context, ComponentName adminComponent) {
        // Stored in flattened "package/class" form and read back by getAdminComponent.
        // adminComponent must be non-null here.
        storeAdminComponent(context, adminComponent.flattenToString());
        Log.i("dpcsupport", "Enabled application restrictions proxy.");
    }

    /**
     * @return Previously stored admin component that will be used to perform the
     * {@link DevicePolicyManager#setApplicationRestrictions}, or null if no component has been
     * stored.
     */
    private ComponentName getAdminComponent() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String adminComponentFlattened =
                prefs.getString(KEY_ADMIN_COMPONENT, /* defValue= */ null);
        // unflattenFromString returns null for a string without a '/', so a malformed stored value
        // also reads as disabled.
        return (adminComponentFlattened != null)
                ? ComponentName.unflattenFromString(adminComponentFlattened) : null;
    }

    /**
     * @param callingUid from incoming caller
     * @return True if caller is Play Store.
     */
    private boolean isCallerPlayStore(int callingUid) {
        // Both checks must pass. The uid must own the Play Store package name, and the installed
        // Play Store must carry one of the two known signatures.
        PackageManager packageManager = context.getPackageManager();

        // Check whether the caller is Play Store.
        boolean isPlayStore = false;
        // Returns null for an unknown uid. Arrays.toString then logs "null" and the caller is
        // rejected.
        String[] callerPackageNames = packageManager.getPackagesForUid(callingUid);
        if (callerPackageNames != null) {
            // Several packages may share the uid, so scan all of them for Play Store.
            for (String packageName : callerPackageNames) {
                if (packageName.equals("com.android.vending")) {
                    isPlayStore = true;
                }
            }
        }
        if (!isPlayStore) {
            Log.w("dpcsupport",
                    "Proxy caller " + Arrays.toString(callerPackageNames) + " is not Play Store.");
            return false;
        }

        // Get Play Store signature.
        Signature[] playStoreSignatures;
        try {
            PackageInfo info = packageManager
                    .getPackageInfo("com.android.vending",
                            GET_SIGNATURES);
            playStoreSignatures = info.signatures;
        } catch (NameNotFoundException e) {
            // The uid claimed the Play Store package but it is no longer installed. This throws
            // out of handleMessage instead of returning false.
            throw new IllegalStateException("Play Store signature not found.");
        }

        // Check that one of Play Store signatures is trusted by dpcsupport.
        for (Signature playStoreSignature : playStoreSignatures) {
            // One matching signature among several is enough.
            if (playStoreSignature.equals(SigningCertificates.PRODUCTION_SIGNATURE)
                    || playStoreSignature.equals(SigningCertificates.DEBUG_SIGNATURE)) {
                return true;
            }
        }
        Log.w("dpcsupport", "Play Store signature doesn't match.");
        return false;
    }

    /**
     * Stores the flattened admin component into application preferences.
     *
     * @param context        for writing preferences
     * @param adminComponent to store
     */
    private static void storeAdminComponent(Context context, String adminComponent) {
        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the change is on disk before enable or disable logs
        // and returns.
        prefs.edit().putString(KEY_ADMIN_COMPONENT, adminComponent).commit();
    }

    /**
     * Sets application restrictions by invoking {@link DevicePolicyManager#setApplicationRestrictions}.
     *
     * @param adminComponent       admin to invoke the command as
     * @param packageName          to set the application restrictions of
     */
    private void setRestrictions(
            ComponentName adminComponent, String packageName, Bundle applicationRestrictions) {
        // Absent message keys arrive here as null and are rejected instead of being passed to
        // DevicePolicyManager.
        if (packageName == null) {
            throw new IllegalArgumentException("packageName cannot be null.");
        }

        if (applicationRestrictions == null) {
            throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
        }

        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.setApplicationRestrictions(adminComponent, packageName, applicationRestrictions);

        Log.d("dpcsupport", "Application restrictions set for package " + packageName);
    }

    /**
     * Handles incoming message, verifying that the caller is Play Store.
     *
     * @param msg from caller
     */
    @Override
    public void handleMessage(Message msg) {
        // Checked before the caller, so a disabled proxy ignores every sender without any package
        // lookups.
        ComponentName adminComponentName = getAdminComponent();
        if (adminComponentName == null) {
            // Proxy is disabled.
            Log.w("dpcsupport", "Application restrictions proxy is disabled.");
            return;
        }
        // sendingUid is filled in only for messages sent through a Messenger. Otherwise it is -1,
        // which owns no packages and is rejected.
        if (!isCallerPlayStore(msg.sendingUid)) {
            // Ignore.
            return;
        }

        // A missing key yields null, which setRestrictions turns into an IllegalArgumentException.
        String packageName = msg.getData().getString(KEY_PACKAGE_NAME);
        Bundle applicationRestrictions = msg.getData().getBundle(KEY_APPLICATION_RESTRICTIONS);
        setRestrictions(adminComponentName, packageName, applicationRestrictions);
    }
}
