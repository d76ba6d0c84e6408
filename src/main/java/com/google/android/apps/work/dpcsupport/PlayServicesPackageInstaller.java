/*
 * Drives one attempt to bring the com.google.android.gms package up to date and reports the
 * outcome through a ProvisioningCallback. start registers a PackageInstaller session listener and
 * collects install sessions for that package that already exist. If there are none, it binds to
 * the com.android.vending service for ACTION_BIND_UPDATE_SERVICE, calls the bound interface once,
 * and then waits for a matching session to appear. The session listener, the bind and session
 * timeouts and the service reply all end in fail or succeed. These two share the finished flag, so
 * the callback hears at most one outcome and the listener is unregistered exactly then.
 */
package com.google.android.apps.work.dpcsupport;

import static com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError.PLAY_SERVICES_PACKAGE_UPDATE_FAILED;
import static com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError.PLAY_SERVICES_SESSION_NOT_FOUND;
import static com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError.PLAY_SERVICES_UPDATE_CONNECTION_FAILED;
import static com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError.PLAY_SERVICES_UPDATE_FAILED_TO_START;
import static com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError.PLAY_SERVICES_UPDATE_REMOTE_FAILURE;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionCallback;
import android.content.pm.PackageInstaller.SessionInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import annotation.KeepForCompat;
import annotation.EntryPointForCompat;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;
import com.google.android.finsky.services.a_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class PlayServicesPackageInstaller {

    /**
     * Bundle keys: KEY_UNAUTHENTICATED is set to true in the parameters sent to the bound service,
     * and KEY_SUCCESS is read from its reply, where a missing key counts as false.
     */
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_UNAUTHENTICATED = "unauthenticated";

    /**
     * Time to wait for a Play Services install session after the update was requested.
     */
    @KeepForCompat
    static final long SESSION_FIND_TIMEOUT =
            TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    /**
     * Intent action that start binds to, with the intent limited to the com.android.vending
     * package.
     */
    @KeepForCompat
    static final String ACTION_BIND_UPDATE_SERVICE = "com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE";

    /**
     * If onServiceBound has not run within 10,000 ms of the bind request, the bind timeout fails
     * the attempt with PLAY_SERVICES_UPDATE_CONNECTION_FAILED.
     */
    private static final long BIND_TIMEOUT =
            TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    private final Context context;
    private final Handler handler;

    private final PackageInstaller packageInstaller;
    /**
     * Ids of com.google.android.gms install sessions this attempt watches. start fills it from
     * existing sessions, onCreated adds new ones, and onFinished removes them one at a time. The
     * session timeout reads an empty list as no session having appeared.
     */
    private final List<Integer> pendingSessionIds = new ArrayList<>();
    private final PackageSessionListener sessionCallback = new PackageSessionListener();
    private ProvisioningCallback callback;
    /**
     * bound is set once onServiceBound runs and stops the bind timeout from failing; finished
     * makes fail and succeed act only on the first call of either.
     */
    private boolean bound = false;
    private boolean finished = false;

    /**
     * Receives events for every install session on the device and acts only on those whose ids are
     * in pendingSessionIds.
     */
    private class PackageSessionListener extends SessionCallback {

        @Override
        public void onProgressChanged(final int sessionId, final float progress) {
            // Progress of a watched session goes straight to the callback, while onFinished below
            // defers its work to handler.
            if (pendingSessionIds.contains(sessionId)) {
                Log.i("dpcsupport", "Play services update progress: " + progress);
                callback.onProgressChange(progress);
            }
        }

        @Override
        public void onFinished(final int sessionId, boolean success) {
            // The result is handled on handler, the same handler that runs the timeouts and
            // onServiceBound, so the list check and fail or succeed run in sequence with them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingSessionIds.contains(sessionId)) {
                        // Integer.valueOf selects remove(Object); passing the int would call
                        // remove(int) and treat the session id as a list index.
                        pendingSessionIds.remove(Integer.valueOf(sessionId));
                        if (success) {
                            succeed();
                        } else {
                            fail(PLAY_SERVICES_PACKAGE_UPDATE_FAILED);
                        }
                    }
                }
            });
        }

        @Override
        public void onCreated(int sessionId) {
            // getSessionInfo returns null when the session cannot be found, so such sessions are
            // skipped.
            SessionInfo info = packageInstaller.getSessionInfo(sessionId);
            if (info == null) {
                return;
            }
            // Only sessions whose app package is com.google.android.gms are tracked; sessions that
            // existed before start are picked up in start instead.
            if ("com.google.android.gms".equals(info.getAppPackageName())) {
                pendingSessionIds.add(sessionId);
            }
        }

        /**
         * Badging and active-state changes carry nothing this class needs, but SessionCallback
         * declares every method abstract, so empty bodies are required.
         */
        @Override
        public void onBadgingChanged(int sessionId) {
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {
        }
    }

    private class UpdateServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is handed to onServiceBound on handler, so it runs on the same thread as
            // the bind timeout that checks bound.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceBound(UpdateServiceConnection.this, binder);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A disconnect is only logged; the outcome still comes from the session listener or
            // the timeouts.
            Log.e("dpcsupport", "Service has been disconnected");
        }
    }

    PlayServicesPackageInstaller(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        this.packageInstaller = context.getPackageManager().getPackageInstaller();
    }

    // Schedule a timeout for service binding.
    private void scheduleBindTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: a bind requested at t=0 with onServiceBound never run makes this fire
                // at t=10,000 ms and fail; if bound is already true, it does nothing.
                if (!bound) {
                    Log.e("dpcsupport",
                            "Timed out while connecting to service.");
                    fail(PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
                }
            }
        }, BIND_TIMEOUT);
    }

    private void scheduleSessionTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 30,000 ms after onServiceBound and fails with
                // PLAY_SERVICES_SESSION_NOT_FOUND if no gms session was recorded, either in start
                // or in onCreated. A list emptied by onFinished also passes this check, but by
                // then finished is set and fail returns at once.
                if (pendingSessionIds.isEmpty()) {
                    fail(PLAY_SERVICES_SESSION_NOT_FOUND);
                }
            }
        }, SESSION_FIND_TIMEOUT);
    }

    /**
     * Requests an unauthenticated Play Services update from the bound update service.
     */
    @EntryPointForCompat
    private void onServiceBound(ServiceConnection connection, IBinder binder) {
        a_2 service = a_2.Stub.asInterface(binder);
        // bound is set before the remote call, so the bind timeout stays quiet even if the call
        // below throws.
        bound = true;
        try {
            Bundle params = new Bundle();
            params.putBoolean(KEY_UNAUTHENTICATED, true);
            Bundle result = service.Y(
                    "com.google.android.gms", params);

            // A reply without KEY_SUCCESS counts as false and ends the attempt with
            // PLAY_SERVICES_UPDATE_FAILED_TO_START. A true value leaves the attempt waiting for an
            // install session. A null reply throws here and is handled by the catch below.
            if (!result.getBoolean(KEY_SUCCESS, false)) {
                Log.e("dpcsupport",
                        "Play services update failed to start.");
                fail(PLAY_SERVICES_UPDATE_FAILED_TO_START);
            }
        } catch (Exception e) {
            Log.e("dpcsupport",
                    "Failure in package update service.", e);
            // Any exception from the call or from reading its reply ends the attempt with
            // PLAY_SERVICES_UPDATE_REMOTE_FAILURE.
            fail(PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
        } finally {
            // The connection is released on every path, since the interface is used for one call
            // and not kept.
            context.unbindService(connection);
        }
        // The session timeout is scheduled on every path; after a failure above it has no effect,
        // because fail returns once finished is set.
        scheduleSessionTimeout();
    }

    /**
     * Marks the attempt finished, stops listening to install sessions and reports error. Later
     * calls, such as a timeout firing after the outcome, return at once.
     */
    private void fail(ProvisioningError error) {
        if (finished) {
            return;
        }
        finished = true;
        packageInstaller.unregisterSessionCallback(sessionCallback);
        callback.onFailure(error);
    }

    /**
     * Uses the same guard as fail, so a success cannot follow a reported failure or repeat.
     */
    private void succeed() {
        if (finished) {
            return;
        }
        Log.i("dpcsupport", "Play services successfully updated.");
        finished = true;
        packageInstaller.unregisterSessionCallback(sessionCallback);
        callback.onSuccess();
    }

    @EntryPointForCompat
    void start(ProvisioningCallback callback) {
        this.callback = callback;
        // The listener is registered with a main-looper Handler, so its callbacks arrive on the
        // main thread; onFinished then re-posts its work to handler.
        packageInstaller.registerSessionCallback(sessionCallback,
                new Handler(Looper.getMainLooper()));

        // Install sessions for com.google.android.gms that are already open when start runs are
        // adopted. If any is found, the service is not contacted and no timeout is scheduled here,
        // so the listener alone decides the outcome.
        for (SessionInfo info : packageInstaller.getAllSessions()) {
            if ("com.google.android.gms".equals(info.getAppPackageName())) {
                pendingSessionIds.add(info.getSessionId());
            }
        }

        if (!pendingSessionIds.isEmpty()) {
            return;
        }

        Intent intent = new Intent(ACTION_BIND_UPDATE_SERVICE);
        intent.setPackage("com.android.vending");
        // If bindService returns false, the attempt fails at once. The bind timeout below is still
        // posted, but it then ends in fail's finished check.
        if (!context.bindService(intent, new UpdateServiceConnection(), Context.BIND_AUTO_CREATE)) {
            Log.e("dpcsupport", "Unable to connect to service");
            fail(PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }

        scheduleBindTimeout();
    }
}
