/*
 * Installs a Play Store apk, given as a stream, through a PackageInstaller session and reports the
 * result to a ProvisioningCallback. start registers this receiver for the session's completion
 * broadcast, has the device admin turn on the ensure_verify_apps user restriction if it was off,
 * and copies the stream into a new session, which it then commits with a PendingIntent. onReceive
 * moves the result onto handler, ignores other session ids and ends in succeed or fail. Both
 * unregister the receiver and restore the restriction to its earlier state; an IOException while
 * writing ends in fail at once.
 */
package com.google.android.apps.work.dpcsupport;

import static com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError.PLAY_STORE_INSTALL_FAILED;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.Session;
import android.content.pm.PackageInstaller.SessionParams;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.util.Log;

import annotation.EntryPointForCompat;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class PlayStoreInstaller extends BroadcastReceiver {

    /**
     * Action of the broadcast sent by the commit PendingIntent; start registers the receiver for
     * the same string, so the two must match.
     */
    private static final String ACTION_INSTALL_COMPLETE = "PLAY_STORE_UPDATE_COMPLETE";

    private final Context context;

    private final DevicePolicyManager devicePolicyManager;

    private final PackageInstaller packageInstaller;

    private final UserManager userManager;

    private final ComponentName adminComponent;

    private final Handler handler;

    private ProvisioningCallback callback;

    /**
     * Whether the restriction was already on before start. This class adds it, and later clears
     * it, only when it was off, so a restriction set beforehand is left in place.
     */
    private boolean wasVerifyAppsEnabled;

    /**
     * Id of the session created in install, compared in onReceive with the session id of each
     * completion broadcast.
     */
    private int installSessionId = -1;

    PlayStoreInstaller(Context context, ComponentName adminComponent, Handler handler) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.handler = handler;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.packageInstaller = context.getPackageManager().getPackageInstaller();
        this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    private IntentSender createCompletionIntent(Context context, int sessionId) {
        Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
        // The session id serves as the PendingIntent request code, so each session gets its own
        // PendingIntent instead of sharing one for the same action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, 0);
        return pendingIntent.getIntentSender();
    }

    /**
     * There is no finished flag here, and each call unregisters the receiver, which the platform
     * rejects when it is not registered; fail and succeed together may therefore run only once.
     */
    private void fail(ProvisioningError error) {
        context.unregisterReceiver(this);
        releaseVerifyAppsRestriction();
        callback.onFailure(error);
    }

    /**
     * Sets the ensure_verify_apps user restriction if it is not already set.
     */
    private void restrictVerifyApps() {
        Bundle restrictions = userManager.getUserRestrictions();
        // A missing key reads as false, meaning the restriction is off.
        wasVerifyAppsEnabled =
                restrictions.getBoolean("ensure_verify_apps");
        if (!wasVerifyAppsEnabled) {
            devicePolicyManager.addUserRestriction(adminComponent,

                    "ensure_verify_apps");
        }
    }

    @EntryPointForCompat
    private void install(InputStream apkData) throws IOException {
        SessionParams sessionParams = new SessionParams(
                SessionParams.MODE_FULL_INSTALL);
        sessionParams.setAppPackageName("com.android.vending");
        // The session is tied to com.android.vending by setAppPackageName. Its id is saved before
        // any write so the completion broadcast can be matched.
        int id = packageInstaller.createSession(sessionParams);
        installSessionId = id;
        Session session = null;
        OutputStream sessionOutput = null;
        try {
            session = packageInstaller.openSession(id);
            // The apk is written as one entry named dpcsupport, from offset 0 with length -1,
            // meaning the size is not known in advance.
            sessionOutput = session.openWrite("dpcsupport", 0, -1);
            byte[] buffer = new byte[65536];
            int n;
            // Copies in chunks of at most 64 KiB until read returns -1. For a 150,000-byte apk
            // read in full buffers, that is writes of 65,536, 65,536 and 18,928 bytes.
            while ((n = apkData.read(buffer)) != -1) {
                sessionOutput.write(buffer, 0, n);
            }
            // fsync flushes the written bytes to the session before the streams are closed and the
            // session is committed.
            session.fsync(sessionOutput);

            apkData.close();
            sessionOutput.close();
        } catch (IOException e) {
            closeQuietly(apkData);
            closeQuietly(sessionOutput);
            closeQuietly(session);
            packageInstaller.abandonSession(id);
            throw e;
        }
        IntentSender completionCallback = createCompletionIntent(context,
                id);
        // commit hands the session to the system. The outcome arrives later through the
        // PendingIntent, as an ACTION_INSTALL_COMPLETE broadcast carrying EXTRA_STATUS and
        // EXTRA_SESSION_ID.
        session.commit(completionCallback);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing more can be done here.
        }
    }

    /**
     * Returns the ensure_verify_apps user restriction back to its original value.
     */
    private void releaseVerifyAppsRestriction() {
        if (!wasVerifyAppsEnabled) {
            devicePolicyManager.clearUserRestriction(adminComponent,

                    "ensure_verify_apps");
        }
    }

    private void succeed() {
        Log.i("dpcsupport", "Successfully updated Play Store.");
        context.unregisterReceiver(this);
        releaseVerifyAppsRestriction();
        callback.onSuccess();
    }

    void start(InputStream apkData, ProvisioningCallback callback) {
        this.callback = callback;
        // Registered before install so the completion broadcast cannot be missed; the receiver
        // stays registered until succeed or fail.
        context.registerReceiver(this, new IntentFilter(
                ACTION_INSTALL_COMPLETE));

        // The restriction is applied before the session is created and stays on until the result
        // is handled.
        restrictVerifyApps();
        try {
            install(apkData);
        } catch (IOException e) {
            Log.e("dpcsupport",
                    "Failed to install play store apk", e);
            fail(PLAY_STORE_INSTALL_FAILED);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing status reads as STATUS_FAILURE and a missing session id as -1. The extras are
        // read here, and the rest is posted so the check and the succeed or fail path run on
        // handler's thread.
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        final int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionId != installSessionId) {
                    return;
                }
                // Only STATUS_SUCCESS counts as success; any other status, including
                // STATUS_PENDING_USER_ACTION, is handled as a failure.
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    succeed();
                } else {
                    Log.e("dpcsupport", "Play Store install failed with status " + status + ".");
                    fail(PLAY_STORE_INSTALL_FAILED);
                }
            }
        });
    }
}
