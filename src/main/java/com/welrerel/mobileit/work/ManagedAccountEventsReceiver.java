package com.welrerel.mobileit.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.EventsBroadcaster;

/**
 * Starts the managed-account tasks on the agent's local events: a token from the server (the
 * Ext/Accounts node) adds the managed Google Play account; an expired account asks the server for
 * a new token. The tasks wait for minutes, so they run on the thread pool.
 */
public class ManagedAccountEventsReceiver extends BroadcastReceiver {

    private static final String TAG = ManagedAccountEventsReceiver.class.getSimpleName();
    private static ManagedAccountEventsReceiver instance;

    /** Registers the receiver once for the app's process. */
    public static synchronized void register(Context context) {
        if (instance == null) {
            instance = new ManagedAccountEventsReceiver();
            IntentFilter filter = new IntentFilter(EventsBroadcaster.EVENT_ADD_MANAGED_ACCOUNT);
            filter.addAction(EventsBroadcaster.EVENT_MANAGED_ACCOUNT_EXPIRED);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(instance, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.debug(TAG, "Event: " + intent.getAction(), context);
        if (EventsBroadcaster.EVENT_ADD_MANAGED_ACCOUNT.equals(intent.getAction())) {
            new ActivateLegacyDeviceTask(context, intent.getStringExtra(EventsBroadcaster.EXTRA_TOKEN))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (EventsBroadcaster.EVENT_MANAGED_ACCOUNT_EXPIRED.equals(intent.getAction())) {
            new ManagedAccountExpiredTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
