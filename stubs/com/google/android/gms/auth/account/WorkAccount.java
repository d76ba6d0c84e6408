// Stand-in for Google Play services' work-account API entry (play-services-auth-base's
// WorkAccount). The real client talks to Play services on the device, which a JVM host does not
// have; this one keeps the managed Google Play accounts in the device's AccountManager.
package com.google.android.gms.auth.account;

import android.content.Context;

public final class WorkAccount {

    public static WorkAccountClient getClient(Context context) {
        return new WorkAccountClient(context);
    }
}
