/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. On API 24 and up, onMessageReceived
 * first hands off to DirectBootAwareCall.DirectBootConnect when the app is the DPC device owner
 * and the user is still locked. Otherwise it reads the "server_id" data entry, looks up the
 * matching Profile in ProfileDB through getProfile, and broadcasts a trigger for it through
 * EventsBroadcaster. onNewToken clears the stored token values, broadcasts a trigger for the
 * installed profile when the app is activated, and starts RegistrationIntentService.
 */
package com.welrerel.mobileit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;
import android.preference.PreferenceManager;

import com.android.easyapi.utils.LogUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.RegistrationIntentService;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

import java.util.Map;

/**
 * Service to handle FCM messages and RE-request of tokens
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = MyFcmListenerService.class.getSimpleName();
    /**
     * Set to this service at the start of onMessageReceived, before the provisioning check and the
     * direct-boot call use it.
     */
    Context context;


    // Get matching profile from the profile DB
    // @Param context
    // @Param server_username
    // @return matching profile or null
    private static Profile getProfile(Context context, String server_username) {
        // Returns null both when no profile matches and when opening or fetching throws; the
        // exception is only logged.
        Profile result = null;
        ProfileDB profileDB = null;
        try {
            profileDB = ProfileDB.open(context);

            result = profileDB.fetchProfile(server_username);

        } catch (Exception exc) {
            LogUtils.exception(exc);
        } finally {
            // The close in finally runs even when the fetch throws, and the null check covers a
            // failed open.
            if (profileDB != null)
                profileDB.close();
        }
        return result;
    }


    /*
     * Process the content of a FCM message
     */
    private void processTrigger(Context context, String server_username) {

        Profile profile = getProfile(context, server_username);

        // An unknown server username ends processing with a warning and no broadcast.
        if (profile == null) {
            LogUtils.warn(TAG, "Received a server username not in the database: " + server_username);
            return;
        }


        LogUtils.debug(TAG, "====USED PROFILE====", context);
        LogUtils.debug(TAG, profile + "", context);
        LogUtils.debug(TAG, "====================", context);

        EventsBroadcaster.broadcastTriggerAccepted(context, profile);

    }

    /**
     * Process new server_id and stop further registration
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        context = this;
        LogUtils.print(TAG, "Received message FCM");
        // UserManager.isUserUnlocked exists from API 24, so on older versions the locked-state
        // check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
            // For a device-owner DPC whose user has not unlocked since boot, the payload is not
            // read; DirectBootConnect takes over and processing stops.
            if (ProvisioningStateUtil.isDPCDeviceOwner(context) && !userManager.isUserUnlocked()){
                LogUtils.print(TAG, "Received message while device is locked");
                DirectBootAwareCall.DirectBootConnect(context);
                return;
            }
        }
        message.getFrom();
        // When there is text field in Firebase Message
        Map data = message.getData();
        LogUtils.debug(TAG, "onMessage", this);
        LogUtils.verbose(TAG, " ", this);
        LogUtils.verbose(TAG, "   ##########################", this);
        LogUtils.verbose(TAG, "-- ## FCM Message Received ## --", this);
        LogUtils.verbose(TAG, "   ##########################", this);
        LogUtils.verbose(TAG, " ", this);
        Object server_id = data.get("server_id");
        // A missing key gives null, and the next check drops the message. Any other value is taken
        // through toString.
        String server_username = server_id == null ? null : server_id.toString();

        // verify that we received all
        if (server_username == null) {
            LogUtils.info(TAG, "couldn't get Server ID from FCM message", this);
            return;
        }
        LogUtils.debug(TAG, "server_id = " + server_username, this);

        processTrigger(this, server_username);
    }

    @Override
    public void onNewToken(String token) {
        try {
            super.onNewToken(token);
            LogUtils.info("new token", "new token", this);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Marks the stored token as not saved and blanks it before registration is restarted
            // below; the two edits are applied separately.
            sp.edit().putBoolean("SavedToken", false).apply();
            sp.edit().putString("Token", "").apply();

            if (ActivationUtils.isActivated(this))
                EventsBroadcaster.broadcastTriggerAccepted(this, ActivationUtils.getProfileInstalled(this));

            Intent intentRegister = new Intent(this, RegistrationIntentService.class);
            startService(intentRegister);

        } catch (Exception ignored) {
            LogUtils.info("Crash in fcm", "yes it did crash", this);
        }

    }
}
