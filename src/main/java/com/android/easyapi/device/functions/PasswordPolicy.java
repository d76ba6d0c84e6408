package com.android.easyapi.device.functions;

/**
 * A password policy of the device: the admin's own ones, which DeviceAdminController.createProxy
 * builds (PasswordManager, DataWiper), or the Knox one from SamsungPolicyManager.getPasswordPolicy.
 */
public interface PasswordPolicy {

    /**
     * Makes the user change the password now. Only the Knox policy can; the others answer false.
     */
    default boolean enforcePasswordChange() {
        return false;
    }
}
