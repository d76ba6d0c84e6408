package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

/** Result of {@link AndroidForWorkAccountSupport#addAndroidForWorkAccount}. */
public abstract class WorkAccountAddedCallback {

    public enum Error {
        FAILED_PRECONDITION,
        EMPTY_TOKEN,
        EXCEPTION_ADDING_ACCOUNT
    }

    public abstract void onAccountReady(Account account, String deviceHint);

    public abstract void onFailure(Error error);
}
