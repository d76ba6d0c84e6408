/*
 * Turns string-action broadcasts into status-bar notices for device-management events. onReceive
 * switches on the action, reads any extras and calls the matching Create...Notification method.
 * Each method builds a NotificationCompat notice on the channel whose ID is
 * R.string.channel_default_id and posts it under the tag "Dpc_Notification". Because the tag is
 * always the same, the numeric ID decides which notices replace each other: 55, 6325 and 17 are
 * each used by more than one method, so a later notice with one of these IDs takes the place of an
 * earlier one. Many notices carry a PendingIntent as their tap action.
 */
package com.welrerel.mobileit.receivers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.android.easyapi.utils.IntentUtils;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.omadm.activities.RdDialogActivity;
import com.welrerel.omadm.localization.Localization;

import java.util.Random;

public class OmadmReceiver extends BroadcastReceiver {

    /**
     * Create a notification that an apk package is being downloaded.
     *
     * @param context Context to use for resources
     */
    protected void CreateApkDownloadNotification(Context context) {
        // The notice has no content intent, and posting again with ID 126 replaces the previous
        // download notice rather than adding another.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setTicker(context.getString(R.string.app_download_notif_ticker));
        b.setContentTitle(context.getString(R.string.app_download_notif_title));
        b.setContentText(context.getString(R.string.app_download_notif_content));
        b.setOngoing(false);
        b.setAutoCancel(true);
        b.setSmallIcon(R.drawable.dm_notif_icon);
        NotificationManager dpcNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (dpcNotificationManager != null) {
            dpcNotificationManager.notify("Dpc_Notification", 126, b.build());
        }
    }

    /**
     * Create an uninstall notification, for informing the user an app was removed.
     *
     * @param context Context to use for the notification.
     * @param appName The app's name to use in the notification.
     */
    @SuppressLint("StringFormatInvalid")
    protected void CreateAppUninstalledNotification(Context context, String appName) {
        // A random ID in the range 0 to Integer.MAX_VALUE - 1 gives each uninstall its own slot,
        // so several uninstall notices can stand side by side instead of replacing one another.
        int notificationId = new Random().nextInt(Integer.MAX_VALUE);
        // The content intent wraps an empty Intent that names no activity, so the notice has
        // nothing specific to open.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setContentIntent(pendingIntent);
        // appName fills the format argument of the message, title and ticker strings; a null name
        // from a missing extra is formatted as the text "null".
        String message = context.getString(R.string.app_uninstalled_notif, appName);
        b.setContentTitle(context.getString(R.string.app_uninstalled_notif_title, appName));
        b.setTicker(context.getString(R.string.app_uninstalled_notif_ticker, appName));
        b.setContentText(message);
        b.setWhen(System.currentTimeMillis());
        // Without auto-cancel the notice stays after a tap, but since it is not ongoing it can
        // still be swiped away.
        b.setAutoCancel(false);
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setSmallIcon(R.drawable.dm_notif_icon);
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        b.setOngoing(false);

        Notification appUninstalledNotification = b.build();
        appUninstalledNotification.contentIntent = pendingIntent;


        NotificationManager appUninstalledNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (appUninstalledNotificationMgr != null) {
            appUninstalledNotificationMgr.notify(
                    "Dpc_Notification", notificationId, appUninstalledNotification);
        }
    }

    /**
     * Create a deactivation notification, to tap to bring the user back to the app.
     *
     * @param context Context to use for resources
     */
    protected void CreateDeactivationNotification(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Request code 1 keeps this pending intent apart from the code-0 ones built elsewhere in
        // this class. FLAG_UPDATE_CURRENT refreshes an existing match in place. Without a launch
        // intent the notice has no tap action.
        PendingIntent pendingIntent = launchIntent == null ? null : PendingIntent.getActivity(context, 1, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setContentIntent(pendingIntent);
        b.setContentTitle(context.getString(R.string.unauthenticated_notif_title));
        b.setTicker(context.getString(R.string.unauthenticated_notif_ticker));
        // Every literal "$s" in the content string is replaced with the channel ID text. The
        // expanded text below also turns each escaped backslash-n pair into a real line break,
        // while this short text keeps the pair as typed.
        b.setContentText(context.getString(R.string.unauthenticated_notif_content).replace("$s",
                context.getString(R.string.channel_default_id)));
        b.setWhen(System.currentTimeMillis());
        b.setAutoCancel(true);
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setSmallIcon(R.drawable.dm_notif_icon);
        b.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.unauthenticated_notif_content)
                        .replace("$s", context.getString(R.string.channel_default_id)).replace("\\n", "\n")));
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setOngoing(false);
        Notification deactivationNotification = b.build();
        deactivationNotification.contentIntent = pendingIntent;
        NotificationManager deactivationNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (deactivationNotificationMgr != null) {
            // ID 55 is shared with the lock-with-sound notice, so whichever of the two is posted
            // last replaces the other.
            deactivationNotificationMgr.notify(
                    "Dpc_Notification", 55, deactivationNotification);
        }
    }

    /**
     * Starts the background service's sound first, then posts a maximum-priority notice with
     * policyMessage as both short and expanded text, using the default ringtone URI as its sound
     * and ID 55.
     */
    protected void CreateLockWithSoundNotification(Context context, String policyMessage) {

        // The sound starts before the notice is built, so it is started even when the notification
        // manager turns out to be unavailable.
        BackgroundBroadcastService.getInstance().startSound(context);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setContentTitle(context.getResources().getString(R.string.lost_dialog_title));
        b.setContentText(policyMessage);
        b.setWhen(System.currentTimeMillis());
        b.setAutoCancel(true);
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setSmallIcon(R.drawable.dm_notif_icon);
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        b.setOngoing(false);
        b.setStyle(new NotificationCompat.BigTextStyle().bigText(policyMessage));
        Notification lockModeNotification = b.build();
        NotificationManager lockModeNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (lockModeNotificationMgr != null) {
            lockModeNotificationMgr.notify(
                    "Dpc_Notification", 55, lockModeNotification);
        }
    }

    /**
     * Create a lost mode notification.
     *
     * @param context Context to use for resources.
     */
    protected void CreateLostModeNotification(Context context) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setContentTitle(context.getString(R.string.notif_lostmode_title));
        b.setTicker(context.getString(R.string.notif_lostmode_ticker));
        b.setContentText(context.getString(R.string.notif_lostmode_message));
        b.setWhen(System.currentTimeMillis());
        b.setAutoCancel(true);
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setSmallIcon(R.drawable.dm_notif_icon);
        b.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.notif_lostmode_message)));
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        // Ongoing keeps the lost-mode notice from being swiped away; it is posted under its own ID
        // 127.
        b.setOngoing(true);
        Notification lostModeNotification = b.build();
        NotificationManager lostModeNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (lostModeNotificationMgr != null) {
            lostModeNotificationMgr.notify(
                    "Dpc_Notification", 127, lostModeNotification);
        }
    }

    /**
     * Create a notification leading the user to the playstore.
     *
     * @param context Context to use for the notification.
     */
    protected void CreateOpenPlaystoreNotification(Context context) {
        // Prefers the launch intent of the Play store app; when that package has no launch intent,
        // a VIEW intent on the web store page is used instead.
        Intent updatePlaystoreIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
        if (updatePlaystoreIntent == null) {
            updatePlaystoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store"));
        }
        // PendingIntents are matched by action, data, component and categories, not by extras, so
        // sharing request code 0 with other notices only collides when the wrapped intents match;
        // FLAG_UPDATE_CURRENT then refreshes the existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, updatePlaystoreIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setTicker(context.getString(R.string.legacy_playstore_notif_ticker));
        b.setContentTitle(context.getString(R.string.legacy_playstore_notif_title));
        b.setContentText(context
                .getString(R.string.legacy_playstore_notif_content));
        b.setContentIntent(pendingIntent);
        // Ongoing blocks swiping it away, while auto-cancel still removes the notice when it is
        // tapped.
        b.setOngoing(true);
        b.setAutoCancel(true);
        b.setSmallIcon(R.drawable.dm_notif_icon);
        NotificationManager openPlayStoreNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (openPlayStoreNotificationMgr != null) {
            openPlayStoreNotificationMgr.notify(
                    "Dpc_Notification", 124, b.build());
        }

    }

    /** Create a notification that the profile is ready. */
    protected void CreateProfileReadyNotification(Context context)
    {
        // Ticker and title use the same string; there is no content intent, and ID 1005 keeps this
        // notice apart from the others.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setTicker(context.getString(R.string.profile_ready));
        b.setContentTitle(context.getString(R.string.profile_ready));
        b.setOngoing(false);
        b.setAutoCancel(true);
        b.setSmallIcon(R.drawable.dm_notif_icon);
        NotificationManager profileReadyNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (profileReadyNotificationMgr != null) {
            profileReadyNotificationMgr.notify("Dpc_Notification", 1005,
                    b.build());
        }

    }

    protected void CreatePublicAppInstalledNotification(Context context, String packageId,
                                                        String ticker, String contentTitle, String contentText, int notificationId) {
        Intent intent;
        LogUtils.f("Receiver", "packageId here:" + packageId, context);
        // Prefers a market: details link for packageId. When no activity resolves it, throwing
        // ActivityNotFoundException jumps into the catch, which swaps in an http web details link.
        // A null packageId yields the text "null" in the link.
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId));
            if (intent.resolveActivity(context.getPackageManager()) == null) throw new ActivityNotFoundException();
        } catch (ActivityNotFoundException ex) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageId));
        }
        // The data URI carries packageId, so each package gets its own PendingIntent even with
        // request code 0; for the same package, an existing one is returned unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setContentIntent(pendingIntent);
        b.setContentTitle(contentTitle);
        b.setTicker(ticker);
        b.setContentText(contentText);
        b.setWhen(System.currentTimeMillis());
        b.setAutoCancel(true);
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setSmallIcon(R.drawable.dm_notif_icon);
        b.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        // Ongoing plus auto-cancel means the notice stays until tapped. The caller's
        // notificationId decides what it replaces; onReceive falls back to 17 when the extra is
        // missing.
        b.setOngoing(true);
        Notification publicInstallNotification = b.build();
        publicInstallNotification.contentIntent = pendingIntent;


        NotificationManager publicInstallNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (publicInstallNotificationMgr != null) {
            publicInstallNotificationMgr.notify(
                    "Dpc_Notification", notificationId, publicInstallNotification);
        }
    }

    protected void CreatePublicAppUninstalledNotification(Context context, String packageId, String ticker, String contentTitle, String contentText, int notificationId) {
        Intent notificationIntent;

        // The tap action comes from the library helper, unlike the store link built for the
        // install notice. Style, priority, ongoing state and ID handling match that notice.
        notificationIntent = IntentUtils.getPackageIntent(packageId, true);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setContentIntent(pendingIntent);
        b.setContentTitle(contentTitle);
        b.setTicker(ticker);
        b.setContentText(contentText);
        b.setWhen(System.currentTimeMillis());
        b.setAutoCancel(true);
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setSmallIcon(R.drawable.dm_notif_icon);
        b.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setOngoing(true);
        Notification publicInstallNotification = b.build();
        publicInstallNotification.contentIntent = pendingIntent;

        NotificationManager publicUninstallNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (publicUninstallNotificationMgr != null) {
            publicUninstallNotificationMgr.notify(
                    "Dpc_Notification", notificationId, publicInstallNotification);
        }
    }

    protected void CreateRemoteDesktopEndNotification(Context context) {
        // The content intent wraps an empty Intent, so the end notice has no specific target to
        // open.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

        String contentText = context.getString(R.string.rd_end_notif_message);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setContentIntent(pendingIntent);
        b.setContentTitle(context.getString(R.string.rd_end_notif_title));
        b.setTicker(context.getString(R.string.rd_end_notif_ticker));
        b.setContentText(contentText);
        b.setWhen(System.currentTimeMillis());
        b.setAutoCancel(false);
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setSmallIcon(R.drawable.dm_notif_icon);

        b.setPriority(NotificationCompat.PRIORITY_MAX);
        b.setOngoing(false);
        b.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(contentText));
        Notification notificationPopup = b.build();
        notificationPopup.contentIntent = pendingIntent;

        NotificationManager notificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationMgr != null) {
            // ID 6325 is the same as the start notice's, so ending a session replaces the ongoing
            // start notice in place.
            notificationMgr.notify("Dpc_Notification", 6325, notificationPopup);
        }

    }

    protected void CreateRemoteDesktopStartNotification(Context context, String logID, String serverAddr, int port, int divisions) {

        // Packs the session details for RdDialogActivity: action 1, log ID, server address, port
        // and preferred divisions.
        Intent i = new Intent(context, RdDialogActivity.class);

        i.putExtra("action", 1);
        i.putExtra("ID", logID);
        i.putExtra("IP", serverAddr);
        i.putExtra("Port", port);
        i.putExtra("PreferredDivisions", divisions);

        // NEW_TASK is needed to start an activity from outside an activity. NO_HISTORY keeps the
        // dialog off the back stack, and CLEAR_TOP removes activities above an existing instance.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras do not take part in PendingIntent matching, so with request code 0 and the same
        // component, a second start would reuse stale extras. FLAG_UPDATE_CURRENT replaces them
        // with this session's values.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String contentText = context.getString(R.string.rd_notif_message);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setContentIntent(pendingIntent);
        b.setContentTitle(context.getString(R.string.rd_notif_title));
        b.setTicker(context.getString(R.string.rd_notif_ticker));
        b.setContentText(contentText);
        b.setWhen(System.currentTimeMillis());
        b.setAutoCancel(false);
        b.setDefaults(Notification.DEFAULT_ALL);
        b.setSmallIcon(R.drawable.dm_notif_icon);

        // Ongoing without auto-cancel keeps the notice until it is replaced, for example by the
        // end notice under the same ID.
        b.setOngoing(true);
        b.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(contentText));
        Notification notificationPopup = b.build();
        notificationPopup.contentIntent = pendingIntent;

        NotificationManager notificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationMgr != null) {
            notificationMgr.notify("Dpc_Notification", 6325, notificationPopup);
        }


    }

    protected void CreateShortcutsNotification(Context context) {

        Intent mainActivityIntent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        // When the package has no launch intent, the main menu activity is named explicitly so the
        // notice still has a target.
        if (mainActivityIntent == null) {
            mainActivityIntent = new Intent();
            mainActivityIntent.setClassName(context.getPackageName(), "com.welrerel.mobileit.MainMenuActivity");
        }
        // The extra set to 1 is passed to the opened activity. SINGLE_TOP delivers it to an
        // instance already on top instead of starting a new one.
        mainActivityIntent.putExtra("PinShortcutExtra", 1);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                0,
                mainActivityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // On Android 8 and later, a channel with this ID must exist for the notice to show.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id))
                        .setContentIntent(resultPendingIntent)
                        .setContentTitle(context.getString(R.string.notif_pin_shortcut_title))
                        .setContentText(
                                context.getString(R.string.notif_pin_shortcut_body)
                        )
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.dm_notif_icon);


        Notification notificationAddShortcuts = mBuilder.build();
        NotificationManager notificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationMgr != null) {
            // ID 17 is shared with the Wi-Fi notice and is the default ID for public install and
            // uninstall notices, so these replace one another.
            notificationMgr.notify("Dpc_Notification", 17, notificationAddShortcuts);
        }
    }


    protected void CreateUpdatedGpsNotification(Context context) {
        Intent updateGPSIntent;
        try {
            // Uses the same market-first, web-fallback pattern as the public install notice, but
            // for the Google Play services package.
            updateGPSIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + "com.google.android.gms"));
            if (updateGPSIntent.resolveActivity(context.getPackageManager()) == null) throw new ActivityNotFoundException();
        } catch (android.content.ActivityNotFoundException anfe) {
            updateGPSIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                    + "com.google.android.gms"));
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, updateGPSIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        b.setTicker(context.getString(R.string.afw_notif_update_play_title));
        b.setContentTitle(context.getString(R.string.afw_notif_update_play_title));
        b.setContentText(context.getString(R.string.afw_notif_update_play));
        b.setContentIntent(contentIntent);
        b.setOngoing(true);
        b.setAutoCancel(true);
        b.setSmallIcon(R.drawable.dm_notif_icon);
        NotificationManager updateGPSNotificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (updateGPSNotificationMgr != null) {
            // Ongoing plus auto-cancel keeps this update prompt until the user taps it; ID 1004 is
            // its own slot.
            updateGPSNotificationMgr.notify("Dpc_Notification", 1004, b.build());
        }

    }


    protected void CreateWifiNotification(Context context, String ssid ) {
        LogUtils.f("RicaWIFI", "got broadcast", context);
        // Runs before any string lookup below, so it takes effect ahead of the title and body
        // being read.
        Localization.updateLocale(context);

        // Every literal "%s" in the body is replaced with ssid; String.replace throws
        // NullPointerException if ssid is null, which happens when the extra is missing.
        String contentText = context.getResources().getString(R.string.notif_add_wifi_config_body_part1).replace("%s", ssid);
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK with CLEAR_TASK opens Wi-Fi settings in a fresh task, clearing whatever that
        // task held before.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification =
                new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id))
                        .setContentTitle(context.getResources().getString(R.string.notif_add_wifi_config_title))
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.dm_notif_icon)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(contentText))
                        .setAutoCancel(true)
                        .build();
        NotificationManager notificationMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationMgr != null) {
            notificationMgr.notify("Dpc_Notification", 17, notification);
        }

    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // Returning here is required because a switch on a null String would throw
        // NullPointerException.
        if (null == action) {
            LogUtils.f("Receiver", "Action is null, failed to receive", context);
            return;
        }
        LogUtils.f("Receiver", "Received: " + action, context);
        // Each known action maps to one notice; any other action is only logged as "Default" and
        // ignored.
        switch (action) {
            case "app_uninstalled":
                LogUtils.f("Receiver", "app_uninstalled", context);
                CreateAppUninstalledNotification(context, intent.getStringExtra("appName"));
                break;
            case "deactivation":
                LogUtils.f("Receiver", "deactivation", context);
                CreateDeactivationNotification(context);
                break;
            case "lost_mode":
                LogUtils.f("Receiver", "lost_mode", context);
                CreateLostModeNotification(context);
                break;
            case "open_playstore":
                LogUtils.f("Receiver", "open_playstore", context);
                CreateOpenPlaystoreNotification(context);
                break;
            case "apk_download":
                LogUtils.f("Receiver", "apk_download", context);
                CreateApkDownloadNotification(context);
                break;
            case "profile_ready":
                LogUtils.f("Receiver", "profile_ready", context);
                CreateProfileReadyNotification(context);
                break;
            case "public_app_installed":
                LogUtils.f("Receiver", "public_app_installed", context);
                // A missing notification ID extra falls back to 17, the same ID the shortcuts and
                // Wi-Fi notices use.
                CreatePublicAppInstalledNotification(context, intent.getStringExtra("packageIdentifier"),
                        intent.getStringExtra("installAppNotificationTicker"),
                        intent.getStringExtra("installAppNotificationTitle"),
                        intent.getStringExtra("installAppNotificationContent"),
                        intent.getIntExtra("installNotificationId",17));
                break;
            case "public_app_uninstalled":
                LogUtils.f("Receiver", "public_app_uninstalled", context);
                CreatePublicAppUninstalledNotification(context, intent.getStringExtra("packageIdentifier"),
                        intent.getStringExtra("uninstallAppNotificationTicker"),
                        intent.getStringExtra("uninstallAppNotificationTitle"),
                        intent.getStringExtra("uninstallAppNotificationContent"),
                        intent.getIntExtra("uninstallNotificationId",17));
                break;
            case "update_GPS":
                LogUtils.f("Receiver", "update_GPS", context);
                CreateUpdatedGpsNotification(context);
                break;
            case "create_wifi":
                LogUtils.f("Receiver", "create_wifi", context);
                CreateWifiNotification(context, intent.getStringExtra("ssid"));
                break;
            case "remote_desktop_end":
                LogUtils.f("Receiver", "remote_desktop_end", context);
                // The session is ended before the end notice is posted, and that notice then
                // replaces the start notice under ID 6325.
                RdDialogActivity.endSession();
                CreateRemoteDesktopEndNotification(context);
                break;
            case "remote_desktop_start":
                LogUtils.f("Receiver", "remote_desktop_start", context);
                // Port and divisions default to 0 when their extras are missing, and these values
                // are passed on unchanged into the dialog intent.
                CreateRemoteDesktopStartNotification(context, intent.getStringExtra("ID"),
                        intent.getStringExtra("serverAddr"),
                        intent.getIntExtra("Port",0),
                        intent.getIntExtra("divisions",0));
                break;
            case "shortcuts_ready":
                LogUtils.f("Receiver", "shortcuts_ready", context);
                CreateShortcutsNotification(context);
                break;
            case "locked_with_sound":
                LogUtils.f("Receiver", "locked_with_sound", context);
                CreateLockWithSoundNotification(context, intent.getStringExtra("message"));
                break;
            default:
                LogUtils.f("Receiver", "Default", context);
                break;
        }
    }
}
