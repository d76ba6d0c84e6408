package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.ProvisioningCallback.ProvisioningError;
import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Not part of the public API. Switches on Play services' work-account authenticator. */
class AuthenticatorEnabler {

    private static final long TIMEOUT_SECONDS = 30;

    private final Context context;
    private final DeviceAdminChecker deviceAdminChecker;

    AuthenticatorEnabler(Context context, ComponentName adminComponent,
            DeviceAdminChecker deviceAdminChecker, PermissionHelper permissionHelper) {
        this.context = context;
        this.deviceAdminChecker = deviceAdminChecker;
    }

    /** @return null when the authenticator is enabled, else the error. */
    ProvisioningError enable() {
        if (!deviceAdminChecker.isOwnerApp()) {
            Log.e("dpcsupport", "Only a device or profile owner can enable the work authenticator.");
            return ProvisioningError.FAILED_PRECONDITION;
        }
        try {
            Boolean enabled = Tasks.await(WorkAccount.getClient(context)
                    .setWorkAuthenticatorEnabledWithResult(true), TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return Boolean.TRUE.equals(enabled) ? null : ProvisioningError.FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API;
        } catch (TimeoutException e) {
            return ProvisioningError.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
        } catch (ExecutionException e) {
            Log.e("dpcsupport", "Work account API failed.", e);
            return ProvisioningError.FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ProvisioningError.EXCEPTION;
        }
    }
}
