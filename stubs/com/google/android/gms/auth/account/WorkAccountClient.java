// Stand-in for Google Play services' WorkAccountClient: the work authenticator switch (kept in
// preferences, as Play services keep it across restarts) and adding/removing managed Google Play
// accounts (type "com.google.work") in the device's AccountManager. Adding needs the authenticator
// on, as on a device. The account name comes from the token, since no server is asked.
package com.google.android.gms.auth.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class WorkAccountClient {

    private static final String WORK_ACCOUNT_TYPE = "com.google.work";
    private static final String KEY_AUTHENTICATOR_ENABLED = "work_authenticator_enabled";

    private final AccountManager accountManager;
    private final SharedPreferences state;

    WorkAccountClient(Context context) {
        accountManager = AccountManager.get(context);
        state = context.getSharedPreferences("gms_work_account", Context.MODE_PRIVATE);
    }

    public Task<Boolean> setWorkAuthenticatorEnabledWithResult(boolean enabled) {
        return Tasks.forResult(state.edit().putBoolean(KEY_AUTHENTICATOR_ENABLED, enabled).commit());
    }

    public Task<Account> addWorkAccount(String token) {
        if (!state.getBoolean(KEY_AUTHENTICATOR_ENABLED, false)) {
            return Tasks.forException(new IllegalStateException("Work authenticator is disabled"));
        }
        Account account = new Account("work-" + Integer.toHexString(token.hashCode()), WORK_ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("token", token);
        accountManager.addAccountExplicitly(account, null, userData);
        return Tasks.forResult(account);
    }

    public Task<Void> removeWorkAccount(Account account) {
        if (!accountManager.removeAccountExplicitly(account)) {
            return Tasks.forException(new IllegalStateException("Could not remove " + account.name));
        }
        return Tasks.forResult(null);
    }
}
