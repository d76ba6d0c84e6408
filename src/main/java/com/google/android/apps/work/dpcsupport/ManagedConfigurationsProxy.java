package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The proxy service the Play Store binds to hand over managed configurations; enabled and disabled
 * through {@link ManagedConfigurationsProxyController}.
 */
public class ManagedConfigurationsProxy extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Messenger(new ManagedConfigurationsProxyHandler(this)).getBinder();
    }
}
