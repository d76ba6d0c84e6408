/*
 * Downloads a Play Store apk with the platform DownloadManager and hands an open stream of it to a
 * DownloadListener. start registers this receiver and picks the production or debug URI by
 * comparing the installed com.android.vending signatures with SigningCertificates. It then
 * enqueues a hidden download into the app's external files directory, posts a 10-hour timeout and
 * polls progress every second. A complete broadcast for the enqueued id is handled on handler:
 * success opens the file and ends in onApkReady, and anything else ends in fail. Both endings
 * share the finished flag, notify the listener once and then run cleanup.
 */
package com.google.android.apps.work.dpcsupport;

import static android.content.pm.PackageManager.GET_SIGNATURES;
import static com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError.PLAY_STORE_DOWNLOAD_FAILED;
import static com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError.PLAY_STORE_DOWNLOAD_TIMEOUT;
import static com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError.PLAY_STORE_NOT_FOUND;
import static com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError.PLAY_STORE_SIGNATURE_MISMATCH;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import annotation.KeepForCompat;
import annotation.EntryPointForCompat;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

class PlayStoreDownloader extends BroadcastReceiver {

    /**
     * App-specific directory under the external files directory, used as temporary storage for the
     * downloaded apks.
     */
    @KeepForCompat
    static final String APK_DOWNLOAD_PATH = "/dpcsupport_download_cache/play-store.apk";

    /**
     * URI of the production Play Store apk.
     */
    static final Uri PRODUCTION_APK_URI = Uri
            .parse("https://downloads.example/apk/play-store.apk");

    /**
     * URI of the debug Play Store apk.
     */
    static final Uri DEBUG_APK_URI = Uri
            .parse("https://downloads.example/apk/play-store-debug.apk");

    /**
     * Matches every ACTION_DOWNLOAD_COMPLETE broadcast, including those for downloads other than
     * this one; onDownloadComplete drops ids other than downloadId.
     */
    private static final IntentFilter DOWNLOAD_COMPLETE_FILTER =
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

    /**
     * The download must complete within 10 hours of being enqueued or fail with
     * PLAY_STORE_DOWNLOAD_TIMEOUT; the timeout does nothing once finished is set.
     */
    @KeepForCompat
    static final long DOWNLOAD_TIMEOUT = TimeUnit.MILLISECONDS
            .convert(10, TimeUnit.HOURS);

    private final Context context;
    private final Handler handler;

    private final DownloadManager downloadManager;

    private PackageManager packageManager;

    private DownloadListener listener;
    /**
     * Id returned by enqueue. It is boxed so null can mean no active download; cleanup resets it
     * to null, after which every complete broadcast is ignored.
     */
    private Long downloadId;
    /**
     * Destination of the download; onDownloadComplete opens it for reading on success.
     */
    private File apkFile;
    /**
     * Set by the first call of fail or onApkReady; it also ends the progress polling loop.
     */
    private boolean finished;

    PlayStoreDownloader(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        this.packageManager = context.getPackageManager();
    }

    private void scheduleTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fail(PLAY_STORE_DOWNLOAD_TIMEOUT);
            }
        }, DOWNLOAD_TIMEOUT);
    }

    /**
     * Unregisters the receiver registered in start and removes the DownloadManager entry, if there
     * is one. It runs only from fail and onApkReady, after the listener has been notified.
     */
    private void cleanup() {
        Log.i("dpcsupport", "Cleanup Play Store download");
        context.unregisterReceiver(this);
        if (downloadId != null) {
            downloadManager.remove(downloadId);
            downloadId = null;
        }
    }

    private void fail(ProvisioningError error) {
        if (finished) {
            return;
        }
        finished = true;
        listener.onFailure(error);
        cleanup();
    }

    /**
     * @return The downloaded fraction if it is known, else 0.
     */
    private float getDownloadProgress() {
        // Example: 3,000,000 of 12,000,000 bytes gives 0.25. A total of 0 or less, as reported
        // while the size is unknown, gives 0.
        Cursor cursor = null;
        int bytesSoFar;
        int totalBytes;
        float progress;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            cursor = downloadManager.query(query);
            cursor.moveToFirst();
            bytesSoFar = cursor
                    .getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            if (totalBytes > 0) {
                progress = (float) bytesSoFar / (float) totalBytes;
            } else {
                progress = 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A negative byte count would give a negative fraction, so it is clamped to 0 and
        // listeners see only values from 0 upward.
        return progress >= 0 ? progress : 0;
    }

    /**
     * Signatures are checked in order, and the first that equals the production or debug
     * certificate decides the URI. If the package is missing or nothing matches, fail is called
     * and null is returned, which makes start stop before enqueuing.
     */
    private Uri selectApkUri() {
        Signature[] playStoreSignatures;
        try {
            PackageInfo info = packageManager
                    .getPackageInfo("com.android.vending", GET_SIGNATURES);
            playStoreSignatures = info.signatures;
        } catch (NameNotFoundException e) {
            Log.e("dpcsupport",
                    "Play Store was not installed", e);
            fail(PLAY_STORE_NOT_FOUND);
            return null;
        }

        for (Signature playStoreSignature : playStoreSignatures) {
            if (playStoreSignature.equals(SigningCertificates.PRODUCTION_SIGNATURE)) {
                return PRODUCTION_APK_URI;
            }
            if (playStoreSignature.equals(SigningCertificates.DEBUG_SIGNATURE)) {
                return DEBUG_APK_URI;
            }
        }
        Log.e("dpcsupport", "No matching Play Store signature found.");
        fail(PLAY_STORE_SIGNATURE_MISMATCH);
        return null;
    }

    @EntryPointForCompat
    private void onDownloadComplete(Long id) {
        // Ids other than the enqueued one are dropped, as is every id once cleanup has set
        // downloadId to null.
        if (!id.equals(downloadId)) {
            return;
        }

        int status;
        int reason;
        Cursor cursor = null;
        try {
            // Status and reason are read from the DownloadManager row before its cursor is closed;
            // reason is used only in the failure log.
            cursor = downloadManager
                    .query(new Query().setFilterById(downloadId));
            cursor.moveToFirst();
            status = cursor
                    .getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            reason = cursor
                    .getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            FileInputStream fis;
            try {
                // The stream is not closed here; it passes to the listener through onApkReady, so
                // closing it is left to the listener.
                fis = new FileInputStream(apkFile);
                Log.i("dpcsupport", "Completed Play Store download.");
            } catch (IOException e) {
                Log.e("dpcsupport",
                        "Failed to open play store apk", e);
                fail(PLAY_STORE_DOWNLOAD_FAILED);
                return;
            }

            onApkReady(fis);
        } else {
            Log.e("dpcsupport", "Download failed with reason " + reason + ".");
            fail(PLAY_STORE_DOWNLOAD_FAILED);
        }
    }

    /**
     * Guarded like fail, so a timeout or failure already reported blocks a late success. The
     * listener hears of success before cleanup runs.
     */
    private void onApkReady(InputStream apkData) {
        if (finished) {
            return;
        }
        finished = true;
        listener.onSuccess(apkData);
        cleanup();
    }

    @EntryPointForCompat
    void start(DownloadListener listener) {
        this.listener = listener;
        // The receiver is registered before anything can fail, because every ending goes through
        // cleanup, which unregisters it.
        context.registerReceiver(this, DOWNLOAD_COMPLETE_FILTER);

        Uri uri = selectApkUri();
        if (uri == null) {
            return;
        }

        // The timeout is posted only once a URI is known, so the early return above leaves no
        // timeout pending.
        scheduleTimeout();

        // The external files directory and APK_DOWNLOAD_PATH are joined by string concatenation,
        // giving <dir>/dpcsupport_download_cache/play-store.apk. mkdirs creates the cache folder
        // so DownloadManager can write the file there.
        apkFile = new File(context.getApplicationContext().getExternalFilesDir(null) + APK_DOWNLOAD_PATH);
        apkFile.getParentFile().mkdirs();

        Request downloadRequest = new Request(uri)
                .setDestinationUri(Uri.fromFile(apkFile))
                        // Hides the download from the Downloads UI.
                .setVisibleInDownloadsUi(false)
                        // Hides the download notification.
                .setNotificationVisibility(Request.VISIBILITY_HIDDEN);
        downloadId = downloadManager.enqueue(downloadRequest);

        // Poll the Download Manager for progress every second until finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each run reads progress, reports it and reposts itself 1000 ms later. Once
                // finished is set, the next run does nothing and the loop ends.
                if (!finished) {
                    float progress = getDownloadProgress();
                    listener.onProgress(progress);
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    @Override
    public void onReceive(Context ctx, final Intent intent) {
        // The work is posted to handler, so downloadId, finished and the listener are used on the
        // same thread as the polling loop and the timeout.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDownloadComplete(intent
                        .getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        });
    }

    /**
     * Receives the result of one download: at most one of onSuccess or onFailure, and onProgress
     * calls stop once either has been made.
     */
    interface DownloadListener {
        void onSuccess(InputStream apkData);

        void onProgress(float progress);

        void onFailure(ProvisioningError error);
    }
}
