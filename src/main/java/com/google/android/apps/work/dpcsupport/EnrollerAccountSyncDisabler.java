package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.util.Log;

import annotation.KeepForCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Disables sync of the enroller accounts (Google accounts whose name contains no "@") when the DPC
 * is the device owner.
 */
public class EnrollerAccountSyncDisabler {
  /**
   * Passed to setIsSyncable. A value of 0 marks the account as not syncable for that authority.
   */
  @KeepForCompat static final int DEFAULT_FLAG = 0;

  private final AccountManager accountManager;
  private final DeviceAdminChecker devicePolicyHelper;

  public EnrollerAccountSyncDisabler(Context context) {
    accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    devicePolicyHelper = new DeviceAdminChecker(context);
  }

  /**
   * Google accounts whose name contains "@" are logged and left alone. Only the others are treated
   * as enroller accounts.
   */
  private List<Account> getEnrollerAccounts() {
    Account[] accounts = accountManager.getAccountsByType("com.google");
    List<Account> enrollerAccounts = new ArrayList<>();

    for (Account account : accounts) {
      if (account.name.contains("@")) {
        String message = "Unexpected account on device: ";
        String valueOf = String.valueOf(account.name);
        Log.w("dpcsupport", valueOf.length() != 0 ? message.concat(valueOf) : new String(message));
      } else {
        enrollerAccounts.add(account);
      }
    }

    return enrollerAccounts;
  }

  private boolean isDeviceOwner() {
    return devicePolicyHelper.isDeviceOwnerApp();
  }

  public void disableEnrollerAccountSync() {
    // Does nothing unless this app is the device owner.
    if (!isDeviceOwner()) {
      return;
    }

    List<Account> enrollerAccounts = getEnrollerAccounts();
    if (enrollerAccounts.isEmpty()) {
      return;
    }
    Log.i("dpcsupport", "Attempt to disable sync of enroller accounts");

    // Only sync adapters for the Google account type are touched. Every enroller account is made
    // unsyncable for each of those authorities.
    for (SyncAdapterType syncAdapter : ContentResolver.getSyncAdapterTypes()) {
      if ("com.google".equals(syncAdapter.accountType)) {
        for (Account account : enrollerAccounts) {
          // 32 is the combined length of "Disabling account " (18) and " from syncing " (14), so
          // the builder is sized up front.
          StringBuilder sb = new StringBuilder(32 + String.valueOf(account.name).length() + String.valueOf(syncAdapter.authority).length());
          sb.append("Disabling account ");
          sb.append(account.name);
          sb.append(" from syncing ");
          sb.append(syncAdapter.authority);
          Log.i("dpcsupport", sb.toString());
          ContentResolver.setIsSyncable(
            account, syncAdapter.authority, DEFAULT_FLAG);
        }
      }
    }
  }
}
