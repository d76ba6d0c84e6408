package com.welrerel.omadm;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.db.Profile;

/**
 * Announces agent events. Session and activation events are local broadcasts (LocalBroadcastManager,
 * heard by the session's listener). Events for the receivers the app registers on the context
 * (ActivateDeviceOwnerTask, OmadmReceiver) are sent as app-wide broadcasts to this package.
 */
public class EventsBroadcaster {

    public static final String EVENT_APPLICATION_DOWNLOADED = "com.welrerel.omadm.EVENT_APPLICATION_DOWNLOADED_";
    public static final String EVENT_CONFIG_APN_ADDED = "com.welrerel.omadm.EVENT_CONFIG_APN_ADDED_";
    public static final String EVENT_CONFIG_PROFILE_ADDED = "com.welrerel.omadm.EVENT_CONFIG_PROFILE_ADDED_";
    public static final String EVENT_CONFIG_TRIGGER_AUTHENTICATED = "com.welrerel.omadm.EVENT_CONFIG_TRIGGER_AUTHENTICATED_";
    public static final String EVENT_CONFIG_URL_VERIFIED = "com.welrerel.omadm.EVENT_CONFIG_URL_VERIFIED_";
    public static final String EVENT_CONNECTION_DOWNLOADING = "com.welrerel.omadm.EVENT_CONNECTION_DOWNLOADING_";
    public static final String EVENT_CONNECTION_RETRYING = "com.welrerel.omadm.EVENT_CONNECTION_RETRYING_";
    public static final String EVENT_CONNECTION_STARTING = "com.welrerel.omadm.EVENT_CONNECTION_STARTING_";
    public static final String EVENT_CONNECTION_UPLOADING = "com.welrerel.omadm.EVENT_CONNECTION_UPLOADING_";
    public static final String EVENT_CRASHREPORT_COMPLETED = "com.welrerel.omadm.EVENT_CRASHREPORT_COMPLETED_";
    public static final String EVENT_CRASHREPORT_STARTED = "com.welrerel.omadm.EVENT_CRASHREPORT_STARTED_";
    public static final String EVENT_SENDING_REQUEST_COMPLETED = "com.welrerel.omadm.EVENT_SENDING_REQUEST_COMPLETED_";
    public static final String EVENT_SESSION_COMPLETED = "com.welrerel.omadm.EVENT_SESSION_COMPLETED_";
    public static final String EVENT_SESSION_STARTED = "com.welrerel.omadm.EVENT_SESSION_STARTED_";
    public static final String EVENT_TRIGGER_ACCEPTED = "com.welrerel.omadm.EVENT_TRIGGER_ACCEPTED_";
    public static final String EVENT_BOOTSTRAP_ACCEPTED = "com.welrerel.omadm.EVENT_BOOTSTRAP_ACCEPTED_";
    public static final String EVENT_ACTIVATION_COMPLETED = "com.welrerel.omadm.EVENT_ACTIVATION_COMPLETED_";
    public static final String EVENT_MISSING_PERMISSIONS = "com.welrerel.omadm.EVENT_MISSING_PERMISSIONS_";
    public static final String EVENT_ADD_MANAGED_ACCOUNT = "com.welrerel.omadm.EVENT_ADD_MANAGED_ACCOUNT_";
    public static final String EVENT_MANAGED_ACCOUNT_EXPIRED = "com.welrerel.omadm.EVENT_MANAGED_ACCOUNT_EXPIRED_";
    public static final String EVENT_FCM_REGISTRATION = "com.welrerel.omadm.EVENT_FCM_REGISTRATION_";
    public static final String EVENT_ADMIN_PROVISIONING_COMPLETED = "com.welrerel.omadm.EVENT_ADMIN_PROVISIONING_COMPLETED_";
    public static final String EVENT_CREATE_WIFI = "create_wifi";

    /** boolean: whether the step succeeded */
    public static final String EXTRA_RESULT = "extra_result";
    /** int: error code (-1 when none) or retry count */
    public static final String EXTRA_CODE = "extra_code";
    /** Profile (Serializable) */
    public static final String EXTRA_PROFILE = "extra_profile";
    /** InstallAppInfo (Serializable) */
    public static final String EXTRA_APP_INFO = "extra_app_info";
    /** String: managed account activation token */
    public static final String EXTRA_TOKEN = "extra_token";
    /** boolean: whether the missing-permissions notice stays */
    public static final String EXTRA_PERSISTENT = "extra_persistent";
    /** String: Wi-Fi network name, as OmadmReceiver reads it */
    public static final String EXTRA_SSID = "ssid";

    private static void sendLocal(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void sendLocal(Context context, String action) {
        sendLocal(context, new Intent(action));
    }

    private static void sendLocal(Context context, String action, boolean result) {
        sendLocal(context, new Intent(action).putExtra(EXTRA_RESULT, result));
    }

    private static void sendLocal(Context context, String action, boolean result, int code) {
        sendLocal(context, new Intent(action).putExtra(EXTRA_RESULT, result).putExtra(EXTRA_CODE, code));
    }

    private static void sendGlobal(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * A trigger (push, schedule, bootstrap, boot) was accepted: the session with this profile
     * starts.
     */
    public static void broadcastTriggerAccepted(Context context, Profile profile) {
        sendLocal(context, new Intent(EVENT_TRIGGER_ACCEPTED).putExtra(EXTRA_PROFILE, profile));
        Session.start(context, profile);
    }

    public static void broadcastSessionStarted(Context context) {
        sendLocal(context, EVENT_SESSION_STARTED);
    }

    public static void broadcastSessionCompleted(Context context, boolean success, int errorCode) {
        sendLocal(context, EVENT_SESSION_COMPLETED, success, errorCode);
    }

    public static void broadcastConnectionStarting(Context context) {
        sendLocal(context, EVENT_CONNECTION_STARTING);
    }

    public static void broadcastConnectionUploading(Context context) {
        sendLocal(context, EVENT_CONNECTION_UPLOADING);
    }

    public static void broadcastConnectionDownloading(Context context) {
        sendLocal(context, EVENT_CONNECTION_DOWNLOADING);
    }

    public static void broadcastConnectionRetrying(Context context, int retries) {
        sendLocal(context, new Intent(EVENT_CONNECTION_RETRYING).putExtra(EXTRA_CODE, retries));
    }

    public static void broadcastSendingRequestCompleted(Context context, boolean success, int errorCode) {
        sendLocal(context, EVENT_SENDING_REQUEST_COMPLETED, success, errorCode);
    }

    public static void broadcastCrashReportStarted(Context context) {
        sendLocal(context, EVENT_CRASHREPORT_STARTED);
    }

    public static void broadcastCrashReportCompleted(Context context, boolean success) {
        sendLocal(context, EVENT_CRASHREPORT_COMPLETED, success);
    }

    public static void broadcastConfigAuthenticated(Context context, boolean authenticated) {
        sendLocal(context, EVENT_CONFIG_TRIGGER_AUTHENTICATED, authenticated);
    }

    public static void broadcastConfigUrlVerified(Context context, boolean verified) {
        sendLocal(context, EVENT_CONFIG_URL_VERIFIED, verified);
    }

    public static void broadcastConfigProfileAdded(Context context, boolean added) {
        sendLocal(context, EVENT_CONFIG_PROFILE_ADDED, added);
    }

    public static void broadcastConfigApnAdded(Context context, boolean added) {
        sendLocal(context, EVENT_CONFIG_APN_ADDED, added);
    }

    public static void broadcastBootstrapAccepted(Context context, boolean accepted) {
        sendLocal(context, EVENT_BOOTSTRAP_ACCEPTED, accepted);
    }

    public static void broadcastApplicationDownloaded(Context context, InstallAppInfo app, boolean success) {
        sendLocal(context, new Intent(EVENT_APPLICATION_DOWNLOADED).putExtra(EXTRA_APP_INFO, app).putExtra(EXTRA_RESULT, success));
    }

    public static void broadcastActivationCompleted(Context context) {
        sendLocal(context, EVENT_ACTIVATION_COMPLETED);
    }

    public static void broadcastMissingPermissions(Context context, boolean persistent) {
        sendLocal(context, new Intent(EVENT_MISSING_PERMISSIONS).putExtra(EXTRA_PERSISTENT, persistent));
    }

    public static void broadcastAddManagedAccount(Context context, String token) {
        sendLocal(context, new Intent(EVENT_ADD_MANAGED_ACCOUNT).putExtra(EXTRA_TOKEN, token));
    }

    public static void broadcastManagedAccountExpired(Context context) {
        sendLocal(context, EVENT_MANAGED_ACCOUNT_EXPIRED);
    }

    public static void broadcastFCMRegistration(Context context, boolean registered) {
        sendLocal(context, EVENT_FCM_REGISTRATION, registered);
    }

    /**
     * Heard by OmadmReceiver, which posts the Wi-Fi notice, and by the session's listener.
     */
    public static void broadcastCreateWifiNotification(Context context, String ssid) {
        sendGlobal(context, new Intent(EVENT_CREATE_WIFI).putExtra(EXTRA_SSID, ssid));
        sendLocal(context, new Intent(EVENT_CREATE_WIFI).putExtra(EXTRA_SSID, ssid));
    }

    /**
     * Heard by ActivateDeviceOwnerTask's receiver, registered on the context.
     */
    public static void broadcastAdminProvisioned(Context context, boolean provisioned) {
        sendGlobal(context, new Intent(EVENT_ADMIN_PROVISIONING_COMPLETED).putExtra(EXTRA_RESULT, provisioned));
    }

    /**
     * Heard by OmadmReceiver, which offers the user a remote desktop session with these details.
     */
    public static void broadcastRemoteDesktopStart(Context context, String id, String serverAddr, int port, int divisions) {
        sendGlobal(context, new Intent("remote_desktop_start").putExtra("ID", id).putExtra("serverAddr", serverAddr)
                .putExtra("Port", port).putExtra("divisions", divisions));
    }

    /**
     * Heard by OmadmReceiver, which ends the remote desktop session.
     */
    public static void broadcastRemoteDesktopEnd(Context context) {
        sendGlobal(context, new Intent("remote_desktop_end"));
    }
}
