/*
 * Wraps PlayServicesPackageInstaller with retries and an overall timeout. start sets a two-minute
 * retry window, posts a 20-hour timeout and runs one installer attempt. Each attempt reports
 * through an inner callback: success ends the update, progress passes through, and a failure
 * either schedules a fresh attempt after RETRY_DELAY or, once past the window, is reported. The
 * finished flag lets the outer callback receive only one of success, failure or timeout.
 */
package com.google.android.apps.work.dpcsupport;

import static com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError.PLAY_SERVICES_UPDATE_TIMEOUT;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import annotation.KeepForCompat;
import annotation.EntryPointForCompat;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;

import java.util.concurrent.TimeUnit;

/**
 * Updates Play Services to the latest available version.
 */
class PlayServicesUpdater {

    private final Context context;
    private final Handler handler;

    private ProvisioningCallback callback;
    private boolean finished = false;

    /**
     * When the inner installer reports a failure, the update is retried after 10 seconds.
     */
    @KeepForCompat
    static final long RETRY_DELAY = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    /**
     * Failures reported later than 2 minutes after the start are not retried.
     */
    @KeepForCompat
    static final long DEADLINE_DELAY = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

    /**
     * Max overall time we wait before timing out.
     */
    @KeepForCompat
    static final long UPDATE_TIMEOUT = TimeUnit.MILLISECONDS.convert(20, TimeUnit.HOURS);

    /**
     * Uptime after which failures stop being retried; scheduleTimeout sets it once, to start time
     * plus DEADLINE_DELAY.
     */
    private long deadlineMillis;

    PlayServicesUpdater(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    private void scheduleTimeout() {
        // Example: started at uptime 5,000 ms, deadlineMillis is 125,000. A failure at 100,000 is
        // retried 10,000 ms later, and one at 130,000 is reported.
        deadlineMillis = SystemClock.uptimeMillis() + DEADLINE_DELAY;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fires after UPDATE_TIMEOUT whether or not an attempt is still running. Running
                // attempts are not stopped, and their later results are dropped by the finished
                // checks.
                notifyFailure(PLAY_SERVICES_UPDATE_TIMEOUT);
            }
        }, UPDATE_TIMEOUT);
    }

    private void notifyFailure(ProvisioningError error) {
        if (finished) {
            return;
        }
        finished = true;
        callback.onFailure(error);
    }

    private void retryOrFail(ProvisioningError error) {
        if (finished) {
            return;
        }
        // Uptime is used on both sides, so time spent in deep sleep counts neither toward this
        // window nor toward the delays posted on handler.
        if (SystemClock.uptimeMillis() > deadlineMillis) {
            notifyFailure(error);
        } else {
            Log.i("dpcsupport", "Retrying Play Services update.");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startUpdate();
                }
            }, RETRY_DELAY);
        }
    }

    private void notifySuccess() {
        if (finished) {
            return;
        }
        Log.i("dpcsupport", "Play services successfully updated.");
        finished = true;
        callback.onSuccess();
    }

    @EntryPointForCompat
    private void startUpdate() {
        ProvisioningCallback innerCallback = new ProvisioningCallback() {
            @Override
            public void onSuccess() {
                notifySuccess();
            }

            @Override
            public void onFailure(ProvisioningError error) {
                retryOrFail(error);
            }

            @Override
            public void onProgressChange(float progress) {
                callback.onProgressChange(progress);
            }
        };
        // Each attempt gets a new installer object, so the session list and finished flag of a
        // failed attempt do not carry over to the retry.
        new PlayServicesPackageInstaller(context, handler).start(innerCallback);
    }

    @EntryPointForCompat
    void start(ProvisioningCallback callback) {
        this.callback = callback;
        scheduleTimeout();
        startUpdate();
    }
}
