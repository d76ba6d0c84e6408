package com.android.easyapi.device.functions;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences an admin keeps its own flags in (DeviceAdminController's PrefsAdmin).
 */
public class PolicyHelper {

    private static final String PREFS_NAME = "policy_helper";

    private final SharedPreferences prefs;

    private PolicyHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PolicyHelper getInstance(Context context) {
        return new PolicyHelper(context);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
}
