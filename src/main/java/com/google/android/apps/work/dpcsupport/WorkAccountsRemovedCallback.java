package com.google.android.apps.work.dpcsupport;

/** Result of {@link AndroidForWorkAccountSupport#removeAllAndroidForWorkAccounts}. */
public abstract class WorkAccountsRemovedCallback {

    public enum Error {
        FAILED_PRECONDITION,
        EXCEPTION_REMOVING_ACCOUNT
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);
}
