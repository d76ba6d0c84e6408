/*
 * Reports whether the device has finished checkin, judged by whether the Gservices content
 * provider returns a non-empty Android ID. If the ID is already there, success is reported at once
 * on the caller's thread. Otherwise a ReceiverWithTimeout waits up to two minutes for the
 * checkin-complete broadcast. Whichever comes first, the broadcast or the timeout, the ID is
 * checked again and that result decides between success and a specific ProvisioningError.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import annotation.KeepForCompat;

import java.util.concurrent.TimeUnit;

/** Not part of the public API. */
class CheckinWaiter {

    /**
     * Two minutes, 120000 ms, passed as the ReceiverWithTimeout deadline.
     */
    @KeepForCompat
    static final long CHECKIN_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);

    private static final String ANDROID_ID_KEY = "android_id";
    private static final Uri GSERVICES_URI =
            Uri.parse("content://com.google.android.gsf.gservices");
    private static final IntentFilter CHECKIN_FILTER =
            new IntentFilter("com.google.android.checkin.CHECKIN_COMPLETE");

    private final Context context;
    private final Handler handler;

    CheckinWaiter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Reads the first row of the Gservices query and treats column index 1 as the ID value. The
     * cursor is closed on every path through the finally block.
     */
    private boolean hasAndroidId() {
        String[] projection = {ANDROID_ID_KEY};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(GSERVICES_URI, null, null, projection, null);
            // A null cursor, an empty result or fewer than two columns all count as no ID, since
            // column index 1 is read next.
            if (cursor == null || !cursor.moveToFirst() || cursor.getColumnCount() < 2) {
                return false;
            }

            // Both a null and an empty string count as absent.
            return !TextUtils.isEmpty(cursor.getString(1));
        } catch (NumberFormatException e) {
            Log.e("dpcsupport", "Exception parsing android id.", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    void ensureCheckin(final ProvisioningCallback callback) {
        if (hasAndroidId()) {
            Log.i("dpcsupport", "Device has already done checkin.");
            callback.onSuccess();
            return;
        }

        Log.i("dpcsupport", "Ensuring checkin is complete.");
        new ReceiverWithTimeout(context, handler, CHECKIN_FILTER, CHECKIN_TIMEOUT_MILLIS) {
            @Override
            void onBroadcast(Intent intent) {
                // The broadcast alone does not count as success; the ID must now be readable.
                if (hasAndroidId()) {
                    Log.i("dpcsupport", "Checkin completed successfully.");
                    callback.onSuccess();
                } else {
                    Log.e("dpcsupport", "Checkin complete but no android id found.");
                    callback.onFailure(ProvisioningCallback.ProvisioningError.CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND);
                }
            }

            @Override
            void onTimeout() {
                // A timeout still re-checks the ID, so checkin that finished without the broadcast
                // being seen is reported as success.
                if (hasAndroidId()) {
                    Log.w("dpcsupport", "Checkin completed after timeout.");
                    callback.onSuccess();
                } else {
                    Log.e("dpcsupport", "Timeout waiting for checkin.");
                    callback.onFailure(ProvisioningCallback.ProvisioningError.CHECKIN_TIMEOUT);
                }
            }
        }.start();
    }
}
