package com.android.easyapi.utils;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

/** Where the launcher keeps its favorites (its home-screen shortcuts). */
public class LauncherFavorites {

    /** Authorities of the launcher favorites providers, newest launcher first. */
    private static final String[] AUTHORITIES = {
            "com.android.launcher3.settings", "com.android.launcher2.settings", "com.android.launcher.settings" };

    /** The favorites table of the launcher. */
    public Uri uri;

    private LauncherFavorites(Uri uri) {
        this.uri = uri;
    }

    /** The installed launcher's favorites provider, or the oldest one when none is found. */
    public static LauncherFavorites getConfig(Context context) {
        String authority = AUTHORITIES[AUTHORITIES.length - 1];
        for (String candidate : AUTHORITIES) {
            ProviderInfo info = context.getPackageManager().resolveContentProvider(candidate, 0);
            if (info != null) {
                authority = candidate;
                break;
            }
        }
        return new LauncherFavorites(Uri.parse("content://" + authority + "/favorites?notify=true"));
    }
}
