package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Compares installed versionCode values with fixed minimums. An absent package throws
 * NameNotFoundException instead of counting as outdated.
 */
class PlayVersionChecker {

    static final String VERSION_NAME = "11.4.0";
    static final int PLAY_SERVICES_REQUIRED_VERSION = 11200000;
    static final int PLAY_STORE_REQUIRED_VERSION = 80711100;

    private PackageManager packageManager;

    PlayVersionChecker(Context context) {
        this.packageManager = context.getPackageManager();
    }

    /**
     * @return True if Play Services version is at least the required version.
     * @throws NameNotFoundException If Play Services package is not found.
     */
    boolean isPlayServicesUpToDate() throws NameNotFoundException {
        PackageInfo info = packageManager.getPackageInfo(
                "com.google.android.gms", 0);
        boolean playServicesAreNew = true;
        int playServicesVersion = info.versionCode;
        // The effective minimum is the larger of the two values, so the client library version can only raise the
        // 11200000 floor and never lower it.
        int requiredVersion = Math.max(PLAY_SERVICES_REQUIRED_VERSION,
                GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        StringBuilder logMsgBuilder = new StringBuilder(String.format(
                "Play Services required version %d, actual version %d.",
                requiredVersion, playServicesVersion));
        // Only a strictly lower version needs an update. A version equal to requiredVersion
        // passes.
        if (playServicesVersion < requiredVersion) {
            logMsgBuilder.append(" Needs update.");
            playServicesAreNew = false;
        } else {
            logMsgBuilder.append(" Does not need update.");
        }
        Log.d("dpcsupport", logMsgBuilder.toString());
        return playServicesAreNew;
    }

    /**
     * @return True if Play Store version is at least required version.
     * @throws NameNotFoundException If Play Store package is not found.
     */
    boolean isPlayStoreUpToDate() throws NameNotFoundException {
        PackageInfo info = packageManager.getPackageInfo("com.android.vending",
                0);
        boolean playStoreIsNew = true;
        int playStoreVersion = info.versionCode;
        StringBuilder logMsgBuilder = new StringBuilder(String.format(
                "Play Store required version %d, actual version %d.",
                PLAY_STORE_REQUIRED_VERSION, playStoreVersion));
        // Same rule as for Play Services: 80711100 passes and 80711099 needs an update.
        if (playStoreVersion < PLAY_STORE_REQUIRED_VERSION) {
            logMsgBuilder.append(" Needs update.");
            playStoreIsNew = false;
        } else {
            logMsgBuilder.append(" Does not need update.");
        }
        Log.d("dpcsupport", logMsgBuilder.toString());
        return playStoreIsNew;
    }
}
