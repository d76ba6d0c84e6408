package com.android.easyapi.device.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Asks the user to uninstall a package. */
public class UninstallApplicationActivity extends WaitingActivity {

    private static final String EXTRA_PACKAGE = "com.android.easyapi.PACKAGE";

    /**
     * @return TRUE when the package was removed, FALSE when not, null on timeout
     */
    public static Boolean uninstallAndWait(Context context, String packageName, long timeoutMillis) {
        return startAndWait(context, new Intent(context, UninstallApplicationActivity.class).putExtra(EXTRA_PACKAGE, packageName), timeoutMillis);
    }

    @Override
    protected void onRequest() {
        startActivityForResult(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + getIntent().getStringExtra(EXTRA_PACKAGE)))
                .putExtra(Intent.EXTRA_RETURN_RESULT, true), REQUEST_CODE);
    }
}
