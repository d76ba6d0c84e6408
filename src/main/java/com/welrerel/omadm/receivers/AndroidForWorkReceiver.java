/*
 * Handles an expired managed-account broadcast. When the device is activated and managed by the
 * DPC checked in ProvisioningStateUtil, it records the expiry flag and the account name in
 * ActivationPreferences and then notifies the rest of the app through EventsBroadcaster. Otherwise
 * it only logs why the broadcast was ignored.
 */
package com.welrerel.omadm.receivers;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class AndroidForWorkReceiver extends BroadcastReceiver {
  private static final String TAG = AndroidForWorkReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    if (ActivationUtils.isActivated(context)) {
      if (ProvisioningStateUtil.isManagedByTestDPC(context)) {
        String action = intent.getAction();                // Get Action
        LogUtils.debug(TAG, "Action received: " + action, context);

        try {
          // A missing "account" extra leaves this null, so the name lookup below throws into the
          // catch and nothing is stored or broadcast.
          Account mManagedAccount = intent.getParcelableExtra("account");
          LogUtils.debug(TAG, "Managed account expired > "
                  + "name: " + mManagedAccount.name
                  + ", type: " + mManagedAccount.type, context);

          // Both values are written before the expiry broadcast goes out.
          ActivationPreferences preferences = new ActivationPreferences(context);
          preferences.setAfwAccntExpired(true);
          preferences.setAfwExpiredAccountName(mManagedAccount.name);

          //Broadcast Managed Account Expired
          EventsBroadcaster.broadcastManagedAccountExpired(context);

        } catch (Exception e) {
          e.printStackTrace();
        }

      } else LogUtils.info(TAG, "DPC not a DO or PO, ignoring broadcast!", context);
    } else LogUtils.info(TAG, "Managed account expired, User not activated, ignoring broadcast!", context);
  }
}
