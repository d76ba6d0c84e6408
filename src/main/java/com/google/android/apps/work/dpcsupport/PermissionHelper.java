package com.google.android.apps.work.dpcsupport;

import android.content.Context;

/** Not part of the public API. Handed to the provisioning steps that need the app's permissions. */
class PermissionHelper {

    private final Context context;

    PermissionHelper(Context context) {
        this.context = context;
    }
}
