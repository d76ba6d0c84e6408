package com.welrerel.omadm.activities.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat.Builder;

import com.android.easyapi.utils.ThreadUtils;
import com.welrerel.omadm.R;

import java.util.Random;

/**
 * Class that handles the notification of a service
 * ================================================
 * 
 * <br>
 * <b>This class enables you to:</b>
 * <ul>
 * <li>Keep a service in the foreground with its notification.</li>
 * <li>Update the icon level of the notification.</li>
 * <li>Update full notification with all its contents.</li>
 * </ul>
 */
public class NotificationHandler
{
    /**
     * lock object.
     */
    private static final Object lock = new Object();
    /**
     * sleep time in milliseconds.
     */
    private static final long SLEEP_TIME = 2000;
    /**
     * flag telling whether the notification was closed.
     */
    private boolean stopped;
    /**
     * id of notification.
     */
    private int id;
    /**
     * Constant which represents no notification defaults.
     */
    public static final int DEFAULTS_NONE = -1;

    /**
     * the service.
     */
    private Service theService;
    /**
     * the notification.
     */
    private Notification theNotification;

    /**
     * Constructor for the Notification Handler requires a service.
     * ============================================================
     * 
     * @param svc
     *            your service
     * @param notif
     *            your notification
     * @param id
     *            the id for that notification
     */
    public NotificationHandler(Service svc, Notification notif, int id)
    {
        this.theService = svc;
        this.theNotification = notif;
        this.id = id;
        stopped = false;
    }

    /**
     * check if bit is on or off.
     */
    private boolean bitValueOf(int integer, int bit)
    {
        long compare = (1L << bit & integer);
        return compare != 0;
    }

    /**
     * Shows the notification under a random id and cancels it again after a short delay.
     */
    public static void showTickerFlicker(Context context, Notification notif)
    {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Random random = new Random();
        final int ID = random.nextInt(Integer.MAX_VALUE);

        final NotificationManager nManager = notificationManager;
        final Notification notifi = notif;
        new Thread()
        {
            @Override
            public void run()
            {
                nManager.notify(ID, notifi);
                ThreadUtils.sleep(SLEEP_TIME);
                nManager.cancel(ID);
            }
        }.start();
    }

    /**
     * update the notification.
     * 
     * @param time
     *            the update time.
     */
    private void updateNotification(long time)
    {
        synchronized (lock)
        {
        	if (! stopped) 
        	{
	            theService.startForeground(id, theNotification);
	            ThreadUtils.sleep(time);
        	}
        }
    }
    
    public void closeNotification()
    {
    	synchronized (lock)
    	{
    		stopped = true;
    		theService.stopForeground(true);
    	}
    }

    /**
     * scroll the icon of the notification.
     * 
     * @param iconLevel
     *            icon zero for none
     */
    public void updateNotificationIcon(int iconLevel)
    {
        theNotification.iconLevel = iconLevel;
        updateNotification(1L);
    }

    /**
     * update the notification with three texts.
     * =========================================
     * 
     * @param contentTitle
     *            notification content title
     * @param contentText
     *            notification content text
     * @param additionalString
     *            the additional String
     */
    public void updateNotificationText(
            String contentTitle,
            String contentText,
            String additionalString)
    {
        updateNotificationText(contentTitle, contentText, additionalString, theNotification.defaults);
    }

    /**
     * update the notification with three texts.
     * =========================================
     * 
     * @param contentTitle
     *            notification content title
     * @param contentText
     *            notification content text
     * @param additionalString
     *            the additional String
     * @param defaults
     *            the default notification sound/vibrate
     */
    public void updateNotificationText(
            String contentTitle,
            String contentText,
            String additionalString,
            int defaults)
    {
        Builder nBuilder = new Builder(theService, theService.getString(R.string.channel_default_id));

        nBuilder.setTicker(contentTitle);
        nBuilder.setContentTitle(contentText);
        nBuilder.setContentText(additionalString);
        nBuilder.setSmallIcon(

                this.theNotification.icon,
                this.theNotification.iconLevel);
        nBuilder.setContentIntent(this.theNotification.contentIntent);
        if (defaults != DEFAULTS_NONE)
        {
            nBuilder.setDefaults(defaults);
        }
        // copy the auto cancel, ongoing and only alert once flags (bits 4, 1 and 3)
        nBuilder.setAutoCancel(bitValueOf(theNotification.flags, 4));
        nBuilder.setOngoing(bitValueOf(theNotification.flags, 1));
        nBuilder.setOnlyAlertOnce(bitValueOf(theNotification.flags, 3));
        nBuilder.setWhen(System.currentTimeMillis());
        this.theNotification = nBuilder.build();
        // THE LATEST UPDATE - ATTACHED to a service
        updateNotification(2000L);
    }

    public void updateNotificationTextSilently(
            String contentTitle,
            String contentText,
            String additionalString,
            int defaults,
            Context context)
    {
        // GET NOTIFICATION MANAGER
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Builder nBuilder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // low importance channel, so the update makes no sound
            NotificationChannel mChannel = new NotificationChannel(
                    "my_channel_02",
                    "Sessions",
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(mChannel);
            nBuilder = new Builder(theService, "my_channel_02");
        }
        else
        {
            nBuilder = new Builder(theService, "my_channel_02");
        }

        nBuilder.setTicker(contentTitle);
        nBuilder.setContentTitle(contentText);
        nBuilder.setContentText(additionalString);
        nBuilder.setSmallIcon(theNotification.icon, theNotification.iconLevel);
        nBuilder.setContentIntent(this.theNotification.contentIntent);
        if (defaults != DEFAULTS_NONE)
        {
            nBuilder.setDefaults(defaults);
        }

        nBuilder.setPriority(Notification.PRIORITY_LOW);

        // copy the auto cancel, ongoing and only alert once flags (bits 4, 1 and 3)
        nBuilder.setAutoCancel(bitValueOf(theNotification.flags, 4));
        nBuilder.setOngoing(bitValueOf(theNotification.flags, 1));
        nBuilder.setOnlyAlertOnce(bitValueOf(theNotification.flags, 3));
        nBuilder.setWhen(System.currentTimeMillis());
        theNotification = nBuilder.build();
        // THE LATEST UPDATE - ATTACHED to a service
        updateNotification(2000L);
    }

}
