/*
 * Turns off syncing for enroller accounts, meaning Google-type accounts whose names contain no
 * "@", but only when the app is device owner. For every system sync adapter of the Google account
 * type, each enroller account is marked not syncable for that adapter's authority. It returns
 * early when the app is not device owner or when no enroller accounts exist.
 */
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
   * Passed to setIsSyncable; 0 marks the account as not syncable for an authority.
   */
  @KeepForCompat static final int DEFAULT_FLAG = 0;

  private final AccountManager accountManager;
  private final DeviceAdminChecker devicePolicyHelper;

  public EnrollerAccountSyncDisabler(Context context) {
    accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    devicePolicyHelper = new DeviceAdminChecker(context);
  }

  /**
   * Accounts with "@" in the name are logged and left out of the result.
   */
  private List<Account> getEnrollerAccounts() {
    Account[] accounts = accountManager.getAccountsByType("com.google");
    List<Account> enrollerAccounts = new ArrayList<>();

    for (Account account : accounts) {
      if (account.name.contains("@")) {
        Log.w("dpcsupport", "Unexpected account on device: " + account.name);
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
    if (!isDeviceOwner()) {
      return;
    }

    List<Account> enrollerAccounts = getEnrollerAccounts();
    if (enrollerAccounts.isEmpty()) {
      return;
    }
    Log.i("dpcsupport", "Attempt to disable sync of enroller accounts");

    // Walks every sync adapter on the device and keeps only those of the Google account type.
    for (SyncAdapterType syncAdapter : ContentResolver.getSyncAdapterTypes()) {
      if ("com.google".equals(syncAdapter.accountType)) {
        for (Account account : enrollerAccounts) {
          Log.i("dpcsupport", "Disabling account " + account.name + " from syncing " + syncAdapter.authority);
          // One call per Google authority per enroller account; for example, 3 authorities and 2
          // accounts give 6 calls.
          ContentResolver.setIsSyncable(
            account, syncAdapter.authority, DEFAULT_FLAG);
        }
      }
    }
  }
}
