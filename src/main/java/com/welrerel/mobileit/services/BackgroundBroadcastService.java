/*
 * Keeps broadcast receivers registered in a started Android service and restarts the service while
 * the device is activated. onCreate publishes the instance in a static field, tries to drop
 * earlier registrations, then registers receivers for package and media changes, Wi-Fi state
 * changes and a set of in-app action strings. onStartCommand turns the service into a foreground
 * service on Android 8.0 and later and asks to be recreated if killed. onDestroy clears the static
 * field, starts the service again when activation is in place, and unregisters the receivers. A
 * static ringtone is shared by startSound and stopSound, so one call can stop what another
 * started.
 */
package com.welrerel.mobileit.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.android.easyapi.device.utils.ManufacturerUtils;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.receivers.OmadmReceiver;
import com.welrerel.mobileit.work.ManagedAccountEventsReceiver;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.omatree.nodes.ext.samsung.receivers.WifiStateReceiverSamsung;
import com.welrerel.omadm.receivers.ApplicationsReceiver;
import com.welrerel.omadm.receivers.WifiStateReceiver;

public class BackgroundBroadcastService extends Service
{
    /**
     * Set in onCreate and cleared in onDestroy, so it refers to the live service only between
     * those two calls.
     */
    public static BackgroundBroadcastService broadcastService;
    OmadmReceiver receiver;
    /**
     * True from onCreate until onDestroy begins; other code can read it without holding a service
     * reference.
     */
    public static boolean isRunning = false;
    /**
     * Static so that stopSound, called on any instance, stops the ringtone an earlier startSound
     * began.
     */
    public static Ringtone ringtone;

    /**
     * Throws if a service is already recorded in the static field, so a second construction while
     * one is live fails; onDestroy clears the field before it restarts the service for this
     * reason.
     */
    public BackgroundBroadcastService()
    {
        if (broadcastService != null)
        {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
        LogUtils.e("BGBS", "Singleton created, you should see this once ever.");
    }

    /**
     * Returns the running service (set in onCreate); while none runs each call builds a new,
     * unattached object rather than reusing one.
     */
    public static synchronized BackgroundBroadcastService getInstance()
    {
        if (broadcastService == null)
            return new BackgroundBroadcastService();
        return broadcastService;
    }



    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding always throws, so the service is only ever used through startService and
        // stopService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastService = this;

        isRunning = true;

        //Unregister and re-register receivers
        try
        {
            // An exception from any call in this block skips the remaining unregister calls; it is
            // only logged, and registration below still runs.
            unregisterReceiver(ApplicationsReceiver.getInstance());

            unregisterReceiver(WifiStateReceiver.getInstance());
            unregisterReceiver(WifiStateReceiverSamsung.getInstance());

            unregisterReceiver(receiver);
        }
        catch (Exception e)
        {
            LogUtils.f(BackgroundBroadcastService.class.getSimpleName(), "No receiver registered, getting new instance of receiver", this);
        }

        //Application additions, removals, updates
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);

        // With data schemes set, the filter matches only intents whose data URI uses one of these
        // schemes: package broadcasts carry package: URIs and media mount or eject broadcasts
        // carry file: URIs.
        filter.addDataScheme("package");
        filter.addDataScheme("file");
        registerReceiver(ApplicationsReceiver.getInstance(), filter);

        //Intent to monitor Wifi state
        if (ManufacturerUtils.isSamsung())
        {
            LogUtils.f("Mara", "MAKING SAMSUNG", this);
            // Only one Wi-Fi receiver is registered, chosen by the manufacturer check; onDestroy
            // repeats the same check, so both places must stay in step or the wrong receiver is
            // unregistered.
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            registerReceiver(WifiStateReceiverSamsung.getInstance(), filter2);
        }
        else
        {
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            registerReceiver(WifiStateReceiver.getInstance(), filter2);
        }

        //Actions handled by the OMA DM receiver
        receiver = new OmadmReceiver();
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("create_wifi");
        filter3.addAction("shortcuts_ready");
        filter3.addAction("locked_with_sound");
        filter3.addAction("apk_download");
        filter3.addAction("deactivation");
        filter3.addAction("app_uninstalled");
        filter3.addAction("lost_mode");
        filter3.addAction("remote_desktop_start");
        filter3.addAction("remote_desktop_end");
        filter3.addAction("public_app_installed");
        filter3.addAction("public_app_uninstalled");
        filter3.addAction("open_playstore");
        filter3.addAction("profile_ready");
        filter3.addAction("update_GPS");
        // The receiver is registered as not exported, so these plain action strings are not
        // delivered to it from other apps.
        ContextCompat.registerReceiver(this, receiver, filter3, ContextCompat.RECEIVER_NOT_EXPORTED);
        ManagedAccountEventsReceiver.register(this);
    }

    @Override
    public void onDestroy()
    {
        isRunning = false;

        // While broadcastService still points at this service, getInstance returns this service;
        // only its class is used to build the restart intent.
        BackgroundBroadcastService bbs = getInstance();

        Intent broadcastIntent = new Intent(this, bbs.getClass());
        // Cleared so the restarted service's constructor does not take it for a second instance.
        broadcastService = null;

        //If activated, restart the service
        if (ActivationUtils.isActivated(this))
        {
            try
            {
                // On newer Android versions, starting a service while the app is in the background
                // can throw IllegalStateException; the restart is then skipped and only logged.
                startService(broadcastIntent);
            }
            catch (IllegalStateException e)
            {
                LogUtils.e("BGBS", "Service restart not allowed: " + e.getMessage());
            }
        }

        super.onDestroy();

        //Unregister receivers
        try
        {
            // As in onCreate, the first failing unregister call skips the rest of the block.
            unregisterReceiver(ApplicationsReceiver.getInstance());

            BroadcastReceiver wifiReceiver;
            if (ManufacturerUtils.isSamsung())
                wifiReceiver = WifiStateReceiverSamsung.getInstance();
            else
                wifiReceiver = WifiStateReceiver.getInstance();

            unregisterReceiver(wifiReceiver);

            unregisterReceiver(receiver);
        }
        catch (Exception e)
        {
            LogUtils.f("BGBC", "No receiver registered, getting new instance of receiver", this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LogUtils.f("Mara", "START COMMAND", this);

        // Notification channels exist only from Android 8.0, where a started service must also be
        // promoted to the foreground to keep running; older versions skip this and just return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "YAS";

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            // The channel is high importance but has no sound, so repeated foreground starts stay
            // silent.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setSmallIcon(R.drawable.icon).setStyle(new Notification.InboxStyle()).setContentTitle(getString(R.string.bgbc_notification_title)).build();

            // The id 12 is non-zero, as startForeground requires; each start command reposts the
            // same notification under that id.
            startForeground(12, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * Plays the default ringtone at full ringer mode, for example when a device is located by
     * sound.
     */
    public void startSound(Context context)
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {

            // Changing the ringer mode while Do Not Disturb is active needs notification policy
            // access; without it the ringer mode is left as it is, and the ringtone is still
            // played.
            if(notificationManager.isNotificationPolicyAccessGranted())
            {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }

        }

        // Any earlier ringtone is stopped first, so repeated calls never leave two ringtones
        // playing at once.
        if (ringtone != null)
            ringtone.stop();
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        ringtone.play();
    }

    /**
     * Stopping leads to onDestroy, which starts the service again if the device is activated, so
     * this stops it for good only when activation is off.
     */
    public void stop()
    {
        Intent i = new Intent(this, BackgroundBroadcastService.class);
        stopService(i);
    }

    /**
     * Stops the shared ringtone but keeps the reference, so a later startSound stops it again
     * harmlessly before replacing it.
     */
    public void stopSound(Context context)
    {
        if(ringtone != null)
        {
            LogUtils.e("BGBS", "ringtone is not null");
            ringtone.stop();

        }
        else
        {
            LogUtils.e("BGBS", "ringtone is null");
        }
    }

}
