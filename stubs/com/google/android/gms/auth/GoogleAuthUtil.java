// Stand-in for Google Play services' GoogleAuthUtil: removeAccount takes a Google account off the
// device and answers with AccountManager's KEY_BOOLEAN_RESULT.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static Bundle removeAccount(Context context, Account account) throws GoogleAuthException, IOException {
        Bundle result = new Bundle();
        try {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT,
                    AccountManager.get(context).removeAccount(account, null, null).getResult());
        } catch (AuthenticatorException | OperationCanceledException e) {
            throw new GoogleAuthException("Could not remove " + account.name, e);
        }
        return result;
    }
}
