package com.welrerel.omadm.sharedprefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which permission requests (by request code) were already made, so a later denied
 * status can be told apart from a never-asked one.
 */
public class PermissionPreferences {

    private static final String NAME = "Permissions";
    private static final String REQUESTED = "requested_";

    private final SharedPreferences prefs;

    public PermissionPreferences(Activity activity) {
        prefs = activity.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean getRequested(int requestCode) {
        return prefs.getBoolean(REQUESTED + requestCode, false);
    }

    public void setRequested(int requestCode, boolean requested) {
        prefs.edit().putBoolean(REQUESTED + requestCode, requested).apply();
    }
}
