package com.welrerel.omadm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.android.easyapi.utils.LogUtils;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Deletes the FCM registration token (server Delete on ./Ext/FCM/RegistrationID) and forgets the
 * stored one, so the next registration reports a changed token.
 */
public class DeleteTokenIntentService extends IntentService {
    private static final String TAG = DeleteTokenIntentService.class.getSimpleName();

    public DeleteTokenIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.d(TAG, "Deleting FCM token", this);
        FirebaseMessaging.getInstance().deleteToken();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove("Token").remove("token").putBoolean("SavedToken", false)
                .putBoolean("sent_token_to_server", false).apply();
    }
}
