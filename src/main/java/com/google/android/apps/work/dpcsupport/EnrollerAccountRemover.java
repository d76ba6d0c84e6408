/*
 * Removes Google-type accounts whose names contain no "@" (enroller accounts) through
 * GoogleAuthUtil, retrying each one, and reports whether all of them are gone. Each attempt first
 * checks that the app is device owner, that Google account management is not disabled and that
 * modifying accounts is not restricted. The removal runs in an AsyncTask, but the caller blocks on
 * its result with a timeout. Accounts whose names contain "@" are logged and left in place.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import annotation.EntryPointForCompat;
import annotation.KeepForCompat;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Not part of the public API. */
class EnrollerAccountRemover {

    /**
     * Number of removal attempts per account.
     */
    @KeepForCompat static final int RETRY_COUNT = 10;
    /**
     * Ten seconds, expressed in milliseconds.
     */
    private static final long RETRY_SLEEP_MILLIS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    /**
     * Longest wait for a single background removal before giving up on that attempt.
     */
    private static final long TIMEOUT_SECONDS = 30;

    private final Context context;
    private final DeviceAdminChecker devicePolicyHelper;
    private final DevicePolicyManager devicePolicyManager;
    private final UserManager userManager;

    EnrollerAccountRemover(Context context) {
        this.context = context;
        devicePolicyHelper = new DeviceAdminChecker(context);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    /**
     * Returns true when every enroller account was removed, including when there are none. Worst
     * case per account is 10 attempts of up to 30 s wait plus 10 s sleep, about 400 s, all on the
     * calling thread.
     */
    @EntryPointForCompat
    boolean removeEnrollerAccounts() {
        AccountManager accountManager = AccountManager.get(context);
        Account[] enrollerAccounts = accountManager.getAccountsByType("com.google");
        for (Account enrollerAccount : enrollerAccounts) {
            if (enrollerAccount.name.contains("@")) {
                Log.w("dpcsupport", "Unexpected account on device: " + enrollerAccount.name);
            } else {
                Log.i("dpcsupport", "Removing enroller account: " + enrollerAccount.name);

                boolean removedAccount = false;
                for (int retries = 0; retries < RETRY_COUNT && !removedAccount; ++retries) {
                    removedAccount = removeEnrollerAccount(enrollerAccount);
                    // Inside the loop retries is always below RETRY_COUNT, so the 10-second sleep
                    // follows every failed attempt, including the tenth.
                    if (retries < RETRY_COUNT && !removedAccount) SystemClock.sleep(RETRY_SLEEP_MILLIS);
                }
                // The first account that fails all attempts ends the whole run, and later accounts
                // are not tried.
                if (!removedAccount) return false;
            }
        }
        return true;
    }

    /**
     * The preconditions are re-checked on every attempt, so a failing precondition uses up all
     * retries for that account.
     */
    private boolean removeEnrollerAccount(final Account account) {
        if (!devicePolicyHelper.isDeviceOwnerApp()) {
            Log.e("dpcsupport", "Cannot remove enroller accounts when not device owner.");
            return false;
        }
        if (Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled()).contains("com.google")) {
            Log.e(
                    "dpcsupport", "Cannot remove enroller accounts if Google account management is disabled");
            return false;
        }

        if (userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)) {
            Log.e("dpcsupport", "Cannot remove enroller accounts disallowed modifying accounts");
            return false;
        }

        // The result is the KEY_BOOLEAN_RESULT flag of the returned bundle. Auth and IO errors are
        // logged and become false.
        AsyncTask<Account,Void,Boolean> removeAccountTask = new AsyncTask<Account,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Account... accounts) {
                Account account = accounts[0];
                try {
                    Bundle bundle = com.google.android.gms.auth.GoogleAuthUtil.removeAccount(context, account);
                    return bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                } catch (com.google.android.gms.auth.GoogleAuthException | IOException e) {
                    Log.e("dpcsupport", "Failed to remove enroller account: " + account.name, e);
                    return false;
                }
            }
        };
        removeAccountTask.execute(account);

        String errorMessage;
        Exception exception;
        try {
            // Blocks the calling thread for up to TIMEOUT_SECONDS.
            return removeAccountTask.get(TIMEOUT_SECONDS, TimeUnit.SECONDS).booleanValue();
        } catch (InterruptedException e) {
            errorMessage = "Failed to remove enroller account - thread interrupted";
            exception = e;
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            errorMessage = "Failed to remove enroller account - failed";
            exception = e;
        } catch (TimeoutException e) {
            Log.e("dpcsupport", "Failed to remove enroller account - timed out", e);
            // Requests interruption of the running removal, so a late result is not relied on.
            removeAccountTask.cancel(true);
            return false;
        }
        // Shared logging for the interrupted and execution-failure paths, which both fall through
        // to here.
        Log.e("dpcsupport", errorMessage, exception);
        return false;
    }

}
