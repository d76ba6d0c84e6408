package com.welrerel.omadm.sharedprefs;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The password policy last applied by the server, kept so it can be restored on the device
 * (DeviceAdminReceiver.restorePasswordPolicy).
 */
public class PasswordPolicyPreferences {

    private static final String NAME = "PasswordPolicy";
    private static final String PASSWORD_QUALITY = "password_quality";
    private static final String PASSWORD_MINIMUM_LENGTH = "password_minimum_length";
    private static final String MAXIMUM_FAILED_PASSWORDS_FOR_WIPE = "maximum_failed_passwords_for_wipe";
    private static final String MAXIMUM_TIME_TO_LOCK = "maximum_time_to_lock";

    private final SharedPreferences prefs;

    public PasswordPolicyPreferences(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Back to no policy: unspecified quality, no minimum length, no wipe, no lock timeout.
     */
    public void reset() {
        prefs.edit().clear().apply();
    }

    public int getPasswordQuality() {
        return prefs.getInt(PASSWORD_QUALITY, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }

    public void setPasswordQuality(int quality) {
        prefs.edit().putInt(PASSWORD_QUALITY, quality).apply();
    }

    public int getPasswordMinimumLength() {
        return prefs.getInt(PASSWORD_MINIMUM_LENGTH, 0);
    }

    public void setPasswordMinimumLength(int length) {
        prefs.edit().putInt(PASSWORD_MINIMUM_LENGTH, length).apply();
    }

    public int getMaximumFailedPasswordsForWipe() {
        return prefs.getInt(MAXIMUM_FAILED_PASSWORDS_FOR_WIPE, 0);
    }

    public void setMaximumFailedPasswordsForWipe(int max) {
        prefs.edit().putInt(MAXIMUM_FAILED_PASSWORDS_FOR_WIPE, max).apply();
    }

    public long getMaximumTimeToLock() {
        return prefs.getLong(MAXIMUM_TIME_TO_LOCK, 0);
    }

    public void setMaximumTimeToLock(long timeMs) {
        prefs.edit().putLong(MAXIMUM_TIME_TO_LOCK, timeMs).apply();
    }
}
