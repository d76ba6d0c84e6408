/*
 * Brings the device-management client back up after a reboot. On a device-owner device, a
 * locked-boot broadcast only schedules a direct-boot connection and returns. Any other boot either
 * restores an activated app's state (lost mode, scheduler, background service, reset-password
 * token) or, for an app that is not activated, not profile owner and not in "WORK" mode,
 * relaunches the app. The whole body sits in one try block, so any failure is logged instead of
 * escaping onReceive.
 */
package com.welrerel.mobileit.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.DirectBootAwareCall;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.Scheduler;
import com.welrerel.omadm.androidforwork.LostModeManager;
import com.welrerel.omadm.androidforwork.ResetPasswordManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = BootCompleteReceiver.class
            .getSimpleName();
    Context directBootAwareContext;

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            LogUtils.e(TAG, "BootCompleteReceiver action: " + intent.getAction());
            String action = intent.getAction();

            // Locked boot arrives before the user unlocks the device; returning early leaves the
            // full restore below to a later, non-locked boot broadcast.
            if (ProvisioningStateUtil.isDPCDeviceOwner(context) && action != null && action.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
                LogUtils.e(TAG, "Locked boot message received");
                // The 30000 ms delay runs on the main looper, so the connection call happens on
                // the main thread about 30 seconds later, long after onReceive has returned.
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(() -> {
                    DirectBootAwareCall.DirectBootConnect(context);
                    LogUtils.e(TAG, "Connecting to server now!");
                }, 30000);
                LogUtils.e(TAG, "Connecting to server in 60 seconds");
                LogUtils.e(TAG, "Returning boot complete");
                return;
            }

            LogUtils.d(TAG, "Boot completed!", context);


            if (new ActivationPreferences(context).getAppActivationStatus()) {

                LogUtils.f(TAG, "Restoring LostMode Notifications...", context);
                LostModeManager lostModeManager = new LostModeManager(context);
                // Setting lost mode again when it is already stored re-applies it after the
                // reboot.
                if (lostModeManager.getLostMode())
                    lostModeManager.setLostMode(true);

                Scheduler sch = Scheduler.getInstance(context);
                LogUtils.d(TAG, "Running scheduler...", context);
                sch.startScheduler(context);

                LogUtils.d(TAG, "Starting BGBC", context);
                // isRunning is a static flag on the service; when it is already set, no second
                // start is requested.
                if (!BackgroundBroadcastService.isRunning) {
                    context.startService(new Intent(context,
                            BackgroundBroadcastService.class));
                    LogUtils.d(TAG, "Started BGBC", context);
                } else {
                    LogUtils.f(TAG, "Service already running", context);
                }

                // Token handling is limited to API 26 and later; a token left in the REQUESTED
                // state is activated now.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ResetPasswordManager rpm = new ResetPasswordManager(context);
                    int tokenState = rpm.getTokenStatus();
                    LogUtils.d(TAG, "Token Status: " + tokenState, context);
                    if (tokenState == ResetPasswordManager.TokenStatus.REQUESTED) {
                        rpm.activatePasswordToken(context);
                    }
                }

            } else if (!ProvisioningStateUtil.isProfileOwner(context) && !(new ActivationPreferences(context).getAppActivationMode().equals("WORK"))) {
                // Reached only for an app that is not activated, is not profile owner and whose
                // activation mode is not "WORK".
                LogUtils.f(TAG, "Launching app cuz not activated: " + intent.getAction(), context);
                final SharedPreferences activationPreferences = context.getSharedPreferences("ActivationState", Context.MODE_PRIVATE);
                final long lastLaunchTime = activationPreferences.getLong("LastLaunchTime", 0);
                final long currentTime = System.currentTimeMillis();
                final long fortySeconds = 40000;
                // With LastLaunchTime 0 (never stored) or 50000 ms in the past, this test is true,
                // a message is logged and the app launches. With 10000 ms, the launch is skipped
                // only if ActivationInProgress or DoNotAutoLaunch is true.
                if (lastLaunchTime < currentTime - fortySeconds) {
                    LogUtils.f(TAG, "The app was last launched longer than 40 seconds ago. We probably rebooted and the user did not open the app yet", context);
                } else if (activationPreferences.getBoolean("ActivationInProgress", false)
                        || activationPreferences.getBoolean("DoNotAutoLaunch", false)) {
                    LogUtils.f(TAG, "Never mind, we are already opened", context);
                    return;
                }
                final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Got YOU EXCEPTION! " + Log.getStackTraceString(e));
        }
    }
}
