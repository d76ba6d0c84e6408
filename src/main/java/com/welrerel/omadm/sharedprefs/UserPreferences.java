package com.welrerel.omadm.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Choices made by the user, such as notices not to show again.
 */
public class UserPreferences {

    private static final String NAME = "User";

    private final SharedPreferences prefs;

    public UserPreferences(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
