package com.welrerel.omadm.security;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.R;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

/**
 * Performs compatibility and policy checks
 * on the Android device. Has a singleton instance.
 *
 */

public class SecurityCheck {

    public static enum ActivationType {
        STANDARD,
        DEVICE_OWNER,
        WORK_PROFILE,
    }

    private static final String TAG = SecurityCheck.class.getSimpleName();
    /**
     * Lazily created singleton. The context of the first getInstance call fixes every flag for the
     * process lifetime.
     */
    private static SecurityCheck securityCheck;
    private boolean isCompatible = true;
    private boolean isSamsungApp = false;
    private boolean isWelrerelApp = false;
    private boolean isSamsungImplemented= false;
    private boolean isSamsungSupported = false;
    private boolean isElmSupported = false;
    private boolean hasSamsungSdkVer = false;

    private SecurityCheck() {};

    /**
     * All flags are computed once here and never recomputed.
     */
    private SecurityCheck(Context context) {
        LogUtils.f("LicenseTag", "security check constructor", context);
        Resources res = context.getResources();
        boolean performCheck = res.getBoolean(R.bool.compatibility_check);

        this.isSamsungImplemented = BaseEnterpriseInfo.isImplementedInBinary(context);
        this.isSamsungSupported = BaseEnterpriseInfo.isSupportedByOS(context);
        isSamsungApp = context.getPackageName().equals(res.getString(R.string.samsung_package_name));
        isWelrerelApp = context.getPackageName().equals(res.getString(R.string.welrerel_package_name));

        // hasSamsungSdkVer and isElmSupported are only queried when isSamsungSupported is true;
        // otherwise they keep false.
        if(isSamsungSupported) {
            LogUtils.f("LicenseTag", "getting samsung data from base enterpriseinfo", context);
            BaseEnterpriseInfo BEI = BaseEnterpriseInfo.getInstance(context);
            hasSamsungSdkVer = !BEI.getVersion().equals("");
            isElmSupported = BEI.isElmSupported();
        }

        /* Compatibility depends on the app variant */

        // No compatibility check
        if (!performCheck) {
            // With the check disabled in resources the app counts as compatible, and the logging
            // below is skipped.
            isCompatible = true;
            return;
        }
        // App is the main variant
        else if (isWelrerelApp) {
            // Compatible whether or not enterprise is supported
            if (isSamsungImplemented || isSamsungSupported) {
                isCompatible = true;
            }
            else {
                isCompatible = true;
            }
        }
        // Samsung variant: not compatible where the Samsung API is
        // implemented but not supported
        else if (isSamsungApp) {
            // This is the only path that makes the app incompatible. Every other path, including a
            // package matching neither name, keeps the default true.
            if (isSamsungImplemented && !isSamsungSupported) {
                isCompatible = false;
            } else if (isSamsungImplemented || isSamsungSupported) {
                isCompatible = true;
            }
        }
        final String TAG = SecurityCheck.TAG;
        LogUtils.d(TAG, "Samsung supported: " + isSamsungSupported, context);
        LogUtils.d(TAG, "Has Samsung Sdk Version: " + hasSamsungSdkVer, context);
        LogUtils.d(TAG, "ELM Supported: " + isElmSupported, context);
        LogUtils.d(TAG, "Android Sdk Version: " + Build.VERSION.SDK_INT, context);

    }

    /**
     * Returns null until the app is activated, and callers such as PolicyManager keep that null.
     * Device owner is tested before profile owner.
     */
    public static ActivationType getActivationType(Context context) {
        ActivationPreferences activationPreferences = new ActivationPreferences(context);
        if(activationPreferences.getAppActivationStatus()) {
            if(ProvisioningStateUtil.isDPCDeviceOwner(context)) {
                return ActivationType.DEVICE_OWNER;
            }
            else if(ProvisioningStateUtil.isProfileOwner(context)) {
                return ActivationType.WORK_PROFILE;
            }
            else {
                return ActivationType.STANDARD;
            }

        }
        return null;

    }

    /**
     * Once the instance exists, the context passed in is ignored.
     */
    public static SecurityCheck getInstance(Context context) {
        LogUtils.f("LicenseTag", "getting securityCheck instance", context);
        if (securityCheck == null) {
            LogUtils.f("LicenseTag", "making new one and it will be the instance", context);
            securityCheck = new SecurityCheck(context);
        }
        LogUtils.f("LicenseTag", "already had one.", context);
        return securityCheck;
    }

    public boolean hasSamsungSdkVer() {
        return hasSamsungSdkVer;
    }

    /**
     * Compatibility of the app variant with the device
     * @return true if compatible
     */
    public boolean isAppCompatible() {
        return isCompatible;
    }


    /**
     * Is ELM supported
     * @return true if ELM is supported
     */
    public boolean isElmSupported() {
        return isElmSupported;
    }


    /** Differs the operational path depending on whether
     * the application running is the Samsung variant
     *
     * @return true if the application is the Samsung variant
     */
    public boolean isSamsungApp() {
        return isSamsungApp;
    }

    /**
     * Checks whether the OS supports Samsung EDM.
     *
     * In some devices, SAMSUNG API implemented, but not supported.
     *
     * @return true if Samsung EDM is supported by the OS
     *
     */
    public boolean isSamsungSupported() {
        return isSamsungSupported;
    }

}
