package com.welrerel.omadm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class SchedulerAlarmReceiver extends BroadcastReceiver {

    private final static String TAG = SchedulerAlarmReceiver.class.getSimpleName();

    //This is the alarm receiver that does the periodic checks:
    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms that fire with no active network are skipped; the repeating alarm tries again at
        // the next period.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active_net_info = cm.getActiveNetworkInfo();

        if(active_net_info == null) {
            LogUtils.d(TAG, "NO ACTIVE NETWORK", context);
            return;
        }

        // Roaming is read from telephony even on WiFi, but only matters when the active network is
        // not WiFi.
        boolean wifi_on = active_net_info.getType() == ConnectivityManager.TYPE_WIFI;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean roaming = tm.isNetworkRoaming();

        // Only connect if it's WiFi or you are non roaming:
        // Note: roaming only applies to mobile, for WiFi we always connect:

        if( wifi_on || !roaming) {
            // If the managed account has expired, broadcast it
            if(ProvisioningStateUtil.isManagedByTestDPC(context)) {
                if (new ActivationPreferences(context).getAfwAccntExpired())
                    EventsBroadcaster.broadcastManagedAccountExpired(context);
            }

            // Everything ok: trigger a session:
            LogUtils.info(TAG, "Scheduler is on: triggering a session", context);
            EventsBroadcaster.broadcastTriggerAccepted(context, ActivationUtils.getProfileInstalled(context));
        }
    }
}
