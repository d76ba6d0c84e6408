package com.welrerel.omadm;

import android.content.Context;

import com.welrerel.omadm.db.ActivationSettingsDB2;
import com.welrerel.omadm.db.ActivationSettingsDB2.Keys;

/**
 * Activation settings kept in app_settings.db (ActivationSettingsDB2). Booleans are stored as
 * "1"/"0"; an empty database is seeded with the defaults of ActivationSettingsDB2.init().
 */
public class ActivationPreferences {

    private final ActivationSettingsDB2 db;

    public ActivationPreferences(Context context) {
        db = ActivationSettingsDB2.open(context);
        if (db.fetchAllSettings() == null) {
            db.init();
        }
    }

    private String get(String key) {
        return db.getValue(key, "");
    }

    /**
     * The value column is NOT NULL: a null value is stored as "", the default of every text key.
     */
    private void set(String key, String value) {
        db.set(key, value == null ? "" : value);
    }

    private boolean getBoolean(String key) {
        return "1".equals(get(key));
    }

    private void setBoolean(String key, boolean value) {
        set(key, value ? "1" : "0");
    }

    /**
     * Restores every setting to its default.
     */
    public void reset() {
        db.init();
    }

    /**
     * Forgets the Android for Work state of the device owner.
     */
    public void resetDeviceOwner() {
        db.set(Keys.AFW_ENV_SUPPORTED, "0");
        db.set(Keys.AFW_ACCNT_ADDED, "0");
        db.set(Keys.AFW_ACCNT_EXPIRED, "0");
        db.set(Keys.AFW_EXPIRED_ACCNT_NAME, "");
        db.set(Keys.AFW_BLOCKING_POLICY_APPS, "");
    }

    public void print() {
        db.print();
    }

    public String getMsisdn() { return get(Keys.MSISDN); }
    public void setMsisdn(String msisdn) { set(Keys.MSISDN, msisdn); }

    public String getMcc() { return get(Keys.MCC); }
    public void setMcc(String mcc) { set(Keys.MCC, mcc); }

    public int getSamsungLicenseStatus() { return Integer.parseInt(db.getValue(Keys.SAMSUNG_LICENSE_ACTIVATED, "0")); }
    public void setSamsungLicenseStatus(int status) { set(Keys.SAMSUNG_LICENSE_ACTIVATED, "" + status); }

    public boolean getSamsungSafeStatus() { return getBoolean(Keys.SAMSUNG_SAFE); }
    public void setSamsungSafeStatus(boolean safe) { setBoolean(Keys.SAMSUNG_SAFE, safe); }

    public boolean getUnenrollRequestedStatus() { return getBoolean(Keys.UNENROLL_REQUEST); }
    public void setUnenrollRequested(boolean requested) { setBoolean(Keys.UNENROLL_REQUEST, requested); }

    public boolean getAfwEnvSupported() { return getBoolean(Keys.AFW_ENV_SUPPORTED); }
    public void setAfwEnvSupported(boolean supported) { setBoolean(Keys.AFW_ENV_SUPPORTED, supported); }

    public void setAfwAccntAdded(boolean added) { setBoolean(Keys.AFW_ACCNT_ADDED, added); }

    public boolean getAfwAccntExpired() { return getBoolean(Keys.AFW_ACCNT_EXPIRED); }
    public void setAfwAccntExpired(boolean expired) { setBoolean(Keys.AFW_ACCNT_EXPIRED, expired); }

    public String getAfwExpiredAccountName() { return get(Keys.AFW_EXPIRED_ACCNT_NAME); }
    public void setAfwExpiredAccountName(String name) { set(Keys.AFW_EXPIRED_ACCNT_NAME, name); }

    public boolean getAppActivationStatus() { return getBoolean(Keys.APP_ACTIVATED); }
    public void setAppActivationStatus(boolean activated) { setBoolean(Keys.APP_ACTIVATED, activated); }

    public String getAppActivationMode() { return get(Keys.APP_MODE); }
    public void setAppActivationMode(String mode) { set(Keys.APP_MODE, mode); }

    public String getPPDefianceAction() { return db.getValue(Keys.PP_DEFIANCE_ACTION, "0"); }
    public void setPPDefianceAction(String action) { set(Keys.PP_DEFIANCE_ACTION, action); }

    public String getPPDefianceMsg() { return get(Keys.PP_DEFIANCE_MSG); }
    public void setPPDefianceMsg(String msg) { set(Keys.PP_DEFIANCE_MSG, msg); }

    public String getPPDefianceHiddenSystemApps() { return get(Keys.PP_DEFIANCE_HIDDEN_SYSTEM_APPS); }
    public void setPPDefianceHiddenSystemApps(String apps) { set(Keys.PP_DEFIANCE_HIDDEN_SYSTEM_APPS, apps); }

    public String getPPDefianceHiddenUserApps() { return get(Keys.PP_DEFIANCE_HIDDEN_USER_APPS); }
    public void setPPDefianceHiddenUserApps(String apps) { set(Keys.PP_DEFIANCE_HIDDEN_USER_APPS, apps); }

    public boolean getKnox3Supported() { return getBoolean(Keys.KNOX_3_SUPPORTED); }

    public boolean getAfwProfileOwner() { return getBoolean(Keys.AFW_PROFILE_OWNER); }
    public void setAfwProfileOwner(boolean profileOwner) { setBoolean(Keys.AFW_PROFILE_OWNER, profileOwner); }

    public String getActivationCode() { return get(Keys.ACTIVATION_CODE); }
    public void setActivationCode(String code) { set(Keys.ACTIVATION_CODE, code); }

    public boolean getLostMode() { return getBoolean(Keys.LOST_MODE); }
    public void setLostMode(boolean lostMode) { setBoolean(Keys.LOST_MODE, lostMode); }

    public String getLastLocationDate() { return get(Keys.LAST_LOCATION_DATE); }
    public void setLastLocationDate(String date) { set(Keys.LAST_LOCATION_DATE, date); }

    public String getAfwBlockingPolicyApps() { return get(Keys.AFW_BLOCKING_POLICY_APPS); }
    public void setAfwBlockingPolicyApps(String apps) { set(Keys.AFW_BLOCKING_POLICY_APPS, apps); }

    public String getWPActivationUrl() { return get(Keys.WP_ACTIVATION_URL); }
    public void setWPActivationUrl(String url) { set(Keys.WP_ACTIVATION_URL, url); }
}
