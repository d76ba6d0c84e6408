/*
 * Runs one OMA device-management session at a time as a foreground service. start packs a profile,
 * the EventsListener class and an ongoing notification into the service intent. handleCommand then
 * rejects a second session, registers the listener for the session's local broadcasts and hands
 * off to startOmaSession. That method runs MobitSync on an AsyncTask while holding a partial wake
 * lock and, once it returns, stops the service; onDestroy unregisters the listener and closes the
 * notification.
 */
package com.welrerel.omadm;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.easyapi.device.activities.PopUpActivity;
import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.ReflectionUtils;
import com.welrerel.omadm.activities.util.NotificationHandler;
import com.welrerel.omadm.db.Profile;

public class Session extends Service {
    private static final String TAG = Session.class.getSimpleName();
    /**
     * Static, so the guard spans service instances; cleared in onCreate, in onDestroy and when the
     * session task finishes.
     */
    private static boolean sessionInProgress;
    private EventsListener listener;
    private PowerManager powerManager;

    /**
     * Replaced on every accepted command and read through getNotificationHandler; null until the
     * first command is handled.
     */
    private static NotificationHandler notif_handler;

    public static final String EXTRA_EVENTS_LISTENER ="extra_events_listener";
    public static final String EXTRA_PROFILE = "extra_profile";
    public static final String EXTRA_NOTIFICATION = "extra_notification";

    public static NotificationHandler getNotificationHandler(){
        return notif_handler;
    }

    /**
     * Starts a session with the profile, EventsListener as its listener and the session
     * notification.
     */
    public static void start(Context context, Profile profile) {
        // The notification is built on the default channel and marked ongoing, so the user cannot
        // swipe it away while the session runs.
        Notification notif = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id))
                .setSmallIcon(R.drawable.dm_notif_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true)
                .build();
        Intent i = new Intent(context, Session.class);
        i.putExtra(EXTRA_PROFILE, profile);
        i.putExtra(EXTRA_EVENTS_LISTENER, EventsListener.class);
        i.putExtra(EXTRA_NOTIFICATION, notif);
        // startForegroundService obliges the service to call startForeground soon after starting,
        // which onPreExecute does.
        ContextCompat.startForegroundService(context, i);
    }

    private void handleCommand(Intent i, int start_id) {
        if (i == null) {
            LogUtils.d(TAG, "Dropping trigger: Bad intent!", this);
            return;
        }

        // A trigger arriving during a session is dropped, not queued.
        if (sessionInProgress) {
            LogUtils.info(TAG, "Dropping trigger: Session already in progress!", this);
            return;
        }

        sessionInProgress = true;

        // The listener class comes from the intent, so the caller of start decides which receiver
        // gets the session events.
        Class<EventsListener> cls = (Class<EventsListener>) i.getSerializableExtra(EXTRA_EVENTS_LISTENER);
        listener = (EventsListener) ReflectionUtils.newInstance(cls, null, null);

        IntentFilter eventsFilter = new IntentFilter();
        eventsFilter.addAction("com.welrerel.omadm.EVENT_APPLICATION_DOWNLOADED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CONFIG_APN_ADDED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CONFIG_PROFILE_ADDED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CONFIG_PROFILE_MATCHED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CONFIG_TRIGGER_AUTHENTICATED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CONFIG_URL_VERIFIED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CONNECTION_COMPLETED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CONNECTION_DOWNLOADING_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CONNECTION_RETRYING_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CONNECTION_STARTING_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CONNECTION_UPLOADING_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CRASHREPORT_COMPLETED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_CRASHREPORT_STARTED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_SENDING_REQUEST_COMPLETED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_SENDING_REQUEST_STARTED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_SESSION_COMPLETED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_SESSION_STARTED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_TRIGGER_ACCEPTED_");
        eventsFilter.addAction("com.welrerel.omadm.EVENT_SHOW_NOTIFICATION_");
        eventsFilter.addAction("create_wifi");
        // The listener receives these actions only through LocalBroadcastManager, so only
        // broadcasts sent within this process reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(listener, eventsFilter);

        Profile profile = (Profile) i.getSerializableExtra(EXTRA_PROFILE);
        Notification notif = (Notification) i.getParcelableExtra(EXTRA_NOTIFICATION);

        notif_handler = new NotificationHandler(this, notif, start_id);

        startOmaSession(start_id, profile, notif);
    }

    private void startOmaSession(final int start_id, Profile profile, final Notification notif) {
        LogUtils.notice(TAG, "=||========================||=", this);
        LogUtils.notice(TAG, "=||={STARTING OMA SESSION}=||= => id="+start_id, this);
        LogUtils.notice(TAG, "=||========================||=", this);

        new AsyncTask<Object, Void, Boolean>() {

            private PowerManager.WakeLock wl;

            // Releases any lock this task already holds before taking a new one, so repeated calls
            // never leave a lock acquired twice.
            private void acquireLock(){
                releaseLock();
                wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "session");
                wl.acquire();
            }

            private void releaseLock(){
                if (wl!=null) wl.release();
            }

            @Override
            protected Boolean doInBackground(Object... args) {
                Profile profile = (Profile) args[0];
                // Runs on a background thread; the Boolean result reaches onPostExecute, which
                // does not look at it and cleans up either way.
                return new MobitSync(Session.this, profile).execute();
            }

            @Override
            protected void onPreExecute() {
                acquireLock();

                // onPreExecute runs on the thread that called execute, here the one delivering
                // onStartCommand, so the service enters the foreground before the background sync
                // begins.
                Session.this.startForeground(start_id, notif);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Cleared before stopping so a trigger arriving after this point can start a new
                // session.
                sessionInProgress = false;

                Session.this.stopForeground(true);
                // With no bound clients, stopSelf leads to onDestroy, which unregisters the
                // listener and dismisses the notification and pop-ups.
                Session.this.stopSelf();

                releaseLock();

                LogUtils.notice(TAG, "=||=================||=", Session.this);
                LogUtils.notice(TAG, "=||={Service ENDED}=||=", Session.this);
                LogUtils.notice(TAG, "=||=================||=", Session.this);
            }

        }.execute(profile);
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
    @Override
    public void onCreate() {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        sessionInProgress = false;
    }
    @Override
    public void onDestroy() {
        sessionInProgress = false;

        PopUpActivity.dismissAll(this);
        notif_handler.closeNotification();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(listener);
    }
    @Override
    public void onStart(Intent i, int start_id) {
        handleCommand(i,start_id);
    }
    @Override
    public int onStartCommand(Intent i, int flags, int start_id){
        handleCommand(i, start_id);

        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed; handleCommand still drops a null intent.
        return START_NOT_STICKY;
    }

}
