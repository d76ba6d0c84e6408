package com.welrerel.mobileit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.utils.ActivationError;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.Scheduler;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.activation.NetworkOperations;
import com.welrerel.omadm.smsparsers.BootstrapHttps;

/**
 * Runs the activation for the msisdn it is started with: the activation server verifies the
 * msisdn and code, Samsung devices get their Knox licence, the app becomes device admin, the
 * bootstrap gives the server profile and triggers the first session. When that session ends well
 * the app is activated and the main menu opens; any failure shows ErrorActivity with
 * ActivationError's message for its code.
 */
public class LoadingActivity extends BaseLayoutActivity {
    private static final String TAG = LoadingActivity.class.getSimpleName();

    String msisdn;

    // 1 received true, 0 received false, -1 not received
    private int bootstrapStatus = -1;
    private int triggerStatus = -1;
    private int fcmStatus = -1;
    private int sessionStatus = -1;
    private boolean sessionStarted = false;
    private boolean waitingSession = false;
    private boolean done = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver events = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean result = intent.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false);
            if (EventsBroadcaster.EVENT_BOOTSTRAP_ACCEPTED.equals(action)) {
                bootstrapStatus = result ? 1 : 0;
            } else if (EventsBroadcaster.EVENT_TRIGGER_ACCEPTED.equals(action)) {
                triggerStatus = 1;
            } else if (EventsBroadcaster.EVENT_FCM_REGISTRATION.equals(action)) {
                fcmStatus = result ? 1 : 0;
            } else if (EventsBroadcaster.EVENT_SESSION_STARTED.equals(action)) {
                sessionStarted = true;
            } else if (EventsBroadcaster.EVENT_SESSION_COMPLETED.equals(action) && sessionStarted && sessionStatus == -1) {
                // only the end of a started session counts: MobitSync's constructor reports a
                // failure of its own when a node cannot be read, and the session still runs
                sessionStatus = result ? 1 : 0;
                checkSession();
            }
        }
    };

    /**
     * Once the bootstrap is through and the first session has ended, the activation ends with it.
     */
    private void checkSession() {
        if (!waitingSession || sessionStatus == -1)
            return;
        if (sessionStatus == 0) {
            finishActivation(801);
            return;
        }
        finishActivation(ActivationUtils.getActivationStatusCode(fcmStatus,
                NotificationManagerCompat.from(this).areNotificationsEnabled()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);
        msisdn = getIntent().getStringExtra("msisdn");
        LogUtils.logTagged(TAG, "Activating " + msisdn, this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(EventsBroadcaster.EVENT_BOOTSTRAP_ACCEPTED);
        filter.addAction(EventsBroadcaster.EVENT_TRIGGER_ACCEPTED);
        filter.addAction(EventsBroadcaster.EVENT_FCM_REGISTRATION);
        filter.addAction(EventsBroadcaster.EVENT_SESSION_STARTED);
        filter.addAction(EventsBroadcaster.EVENT_SESSION_COMPLETED);
        LocalBroadcastManager.getInstance(this).registerReceiver(events, filter);

        new ActivationTask(getApplicationContext(), msisdn).execute();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(events);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The steps up to the bootstrap; they block on the network, so they run off the main thread.
     */
    private class ActivationTask extends AsyncTask<Void, Void, Integer> {
        private final Context context;
        private final String msisdn;

        ActivationTask(Context context, String msisdn) {
            this.context = context;
            this.msisdn = msisdn;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            ActivationPreferences prefs = new ActivationPreferences(context);
            NetworkOperations operations = new NetworkOperations(context);
            int code;
            try {
                code = operations.activateMsisdnHttps();
            } catch (NumberFormatException e) {
                LogUtils.logException(e);
                code = 402;
            }
            LogUtils.logTagged(TAG, "verify: " + code, context);
            if (code != 200)
                return code;

            if (BaseEnterpriseInfo.isSupportedByOS(context)) {
                code = operations.getIfSamsungSafeHttps();
                if (code != 200)
                    return code;
                // a Samsung exception (the server answered 404) skips the licence step
                code = prefs.getSamsungSafeStatus() ? operations.enableSamsungLicenseManagement(prefs) : 200;
                LogUtils.logTagged(TAG, "ELM: " + code, context);
                if (code != 200)
                    return code;
            }

            code = ActivationUtils.enableDeviceManager(context);
            LogUtils.logTagged(TAG, "device admin: " + code, context);
            if (code != 200)
                return code;

            return new BootstrapHttps(context).getBootstrap(msisdn, prefs.getActivationCode());
        }

        @Override
        protected void onPostExecute(Integer code) {
            // the bootstrap's events were posted before this, so they have been received
            if (code == 200)
                code = ActivationUtils.getBootstrapStatusCode(bootstrapStatus, triggerStatus);
            if (code != 200) {
                finishActivation(code);
                return;
            }
            waitingSession = true;
            handler.postDelayed(() -> finishActivation(912),
                    2L * getResources().getInteger(com.welrerel.omadm.R.integer.timeout_session));
            checkSession();
        }
    }

    private void finishActivation(int code) {
        if (done)
            return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        LogUtils.logTagged(TAG, "Activation result: " + code, this);
        if (code == 200) {
            new ActivationPreferences(this).setAppActivationStatus(true);
            Scheduler.getInstance(this).startScheduler(this);
            Navigation.showActivity(this, MainMenuActivity.class);
        } else {
            Navigation.showErrorActivity(this, ActivationError.getMessage(this, code), code);
        }
        finish();
    }
}
