package com.android.easyapi.utils;

import android.app.ActivityManager;
import android.content.Context;

/** Service helpers. */
public class ServiceUtils {

    /** Whether a service of that class name runs (only the app's own services are seen). */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName()))
                return true;
        }
        return false;
    }
}
