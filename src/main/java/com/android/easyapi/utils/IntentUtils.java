package com.android.easyapi.utils;

import android.content.Intent;
import android.net.Uri;

/** Ready-made intents for package pages, uninstall prompts and the shortcut picker. */
public class IntentUtils {

    private static Intent withTask(Intent intent, boolean newTask) {
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** The store page of the package, where it can be installed again. */
    public static Intent getPackageIntent(String packageName, boolean newTask) {
        return withTask(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)), newTask);
    }

    /** The system prompt that uninstalls the package. */
    public static Intent getUninstallIntent(String packageName, boolean newTask) {
        return withTask(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)), newTask);
    }

    /** The activity picker listing every app that can create a shortcut. */
    public static Intent createShortcutPickIntent(boolean newTask) {
        Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pick.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        return withTask(pick, newTask);
    }
}
