package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;
import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Tasks;

/**
 * Entry point for managed Google Play accounts: prepares the device (Play Store, Play Services,
 * checkin, enroller accounts, work authenticator), adds the account for a token and removes the
 * work accounts again. The steps run on one long-lived handler thread, because they wait for
 * downloads, installs and broadcasts for hours at most; callbacks come from that thread.
 */
public class AndroidForWorkAccountSupport {

    static final String WORK_ACCOUNT_TYPE = "com.google.work";

    private static HandlerThread handlerThread;

    private final Context context;
    private final ComponentName adminComponent;
    private final Handler handler;

    public AndroidForWorkAccountSupport(Context context, ComponentName adminComponent) {
        this.context = context.getApplicationContext();
        this.adminComponent = adminComponent;
        this.handler = new Handler(getLooperThread().getLooper());
    }

    private static synchronized HandlerThread getLooperThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("dpcsupport");
            handlerThread.start();
        }
        return handlerThread;
    }

    public void ensureWorkingEnvironment(final WorkingEnvironmentCallback callback) {
        handler.post(() -> new ProvisioningController(context, adminComponent, handler, true)
                .provision(new ProvisioningCallback() {
                    @Override
                    void onSuccess() {
                        callback.onSuccess();
                    }

                    @Override
                    void onFailure(ProvisioningError error) {
                        callback.onFailure(WorkingEnvironmentCallback.Error.valueOf(error.name()));
                    }
                }));
    }

    /** Adds the managed Google Play account that the EMM server's token stands for. */
    public void addAndroidForWorkAccount(final String token, final WorkAccountAddedCallback callback) {
        handler.post(() -> {
            if (!new DeviceAdminChecker(context).isOwnerApp()) {
                Log.e("dpcsupport", "Only a device or profile owner can add a work account.");
                callback.onFailure(WorkAccountAddedCallback.Error.FAILED_PRECONDITION);
                return;
            }
            if (TextUtils.isEmpty(token)) {
                callback.onFailure(WorkAccountAddedCallback.Error.EMPTY_TOKEN);
                return;
            }
            Account account;
            try {
                account = Tasks.await(WorkAccount.getClient(context).addWorkAccount(token));
            } catch (Exception e) {
                Log.e("dpcsupport", "Failed to add work account.", e);
                callback.onFailure(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
                return;
            }
            callback.onAccountReady(account, account.name);
        });
    }

    /** Removes every managed Google Play account from the device. */
    public void removeAllAndroidForWorkAccounts(final WorkAccountsRemovedCallback callback) {
        handler.post(() -> {
            if (!new DeviceAdminChecker(context).isOwnerApp()) {
                callback.onFailure(WorkAccountsRemovedCallback.Error.FAILED_PRECONDITION);
                return;
            }
            WorkAccountClient client = WorkAccount.getClient(context);
            for (Account account : AccountManager.get(context).getAccountsByType(WORK_ACCOUNT_TYPE)) {
                try {
                    Tasks.await(client.removeWorkAccount(account));
                } catch (Exception e) {
                    Log.e("dpcsupport", "Failed to remove work account " + account.name, e);
                    callback.onFailure(WorkAccountsRemovedCallback.Error.EXCEPTION_REMOVING_ACCOUNT);
                    return;
                }
            }
            callback.onSuccess();
        });
    }
}
