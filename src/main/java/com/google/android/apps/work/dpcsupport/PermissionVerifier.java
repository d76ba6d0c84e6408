package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.Arrays;

/** Not part of the public API. Checks what the DPC's manifest declares. */
class PermissionVerifier {

    private final Context context;

    PermissionVerifier(Context context, ComponentName adminComponent, DeviceAdminChecker deviceAdminChecker) {
        this.context = context;
    }

    private PackageInfo getPackageInfo(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return true if the manifest requests every one of the permissions. */
    boolean verify(String[] permissions) {
        String[] requested = getPackageInfo(PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String permission : permissions) {
            if (requested == null || !Arrays.asList(requested).contains(permission)) {
                Log.e("dpcsupport", "Missing permission in manifest: " + permission);
                return false;
            }
        }
        return true;
    }

    /** @return true if the manifest declares the service class. */
    boolean hasService(String className) {
        ServiceInfo[] services = getPackageInfo(PackageManager.GET_SERVICES).services;
        if (services != null) {
            for (ServiceInfo service : services) {
                if (className.equals(service.name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
