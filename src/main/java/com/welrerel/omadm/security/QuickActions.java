package com.welrerel.omadm.security;

import android.content.Context;

import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.localization.Localization;

/**
 * Performs actions that can be done with/around 1 line (or
 * multiple lines within this class only)
 *
 */

public class QuickActions {

    private QuickActions() {}


    /**
     * Checks the device level password complexity/sufficiency depending on
     * the set Device Policy in the Android device, and shows or removes the
     * password notifications accordingly.
     *
     * @param enforcePassword Whether to enforce a password change on
     *                        supported Samsung devices
     */
    public static void checkPasswordSufficiency(Context context, DeviceAdminController deviceAdminController, boolean enforcePassword) {

        // Before activation, PolicyManager would hold a null activation type, so nothing is
        // checked or shown.
        ActivationPreferences activationPrefs = new ActivationPreferences(context);
        if( !activationPrefs.getAppActivationStatus()) {
            return;
        }

        if( !deviceAdminController.isAdminActive())
            return;

        // The locale is updated first so that the strings read in handleNotifications use it.
        Localization.updateLocale(context);

        PolicyManager policyManager = new PolicyManager(context);
        SecurityCheck securityCheck = SecurityCheck.getInstance(context);

        policyManager.handleNotifications();
        // A profile owner only gets the notices. Password enforcement below applies to other
        // activations.
        if(ProvisioningStateUtil.isProfileOwner(context)) {
            return;
        }

        // If the device password is sufficient already,
        // then the policies are applied in the first place
        if(!policyManager.isDevicePasswordSufficient()) {
            // Enforce password on Samsung devices
            if(securityCheck.isSamsungSupported() &&
                    securityCheck.hasSamsungSdkVer() &&
                    !policyManager.isDevicePPQualitySomething()){
                // Without enforcePassword, this call only updates the notices.
                if(!enforcePassword) {
                    return;
                }
                LogUtils.debug("PASS", "Samsung: Enforcing Password Change!!", context);
                BaseEnterpriseInfo baseEnterpriseInfo =
                        BaseEnterpriseInfo.getInstance(context);
                baseEnterpriseInfo.enforcePasswordChange();

            }

        }

    }

}
