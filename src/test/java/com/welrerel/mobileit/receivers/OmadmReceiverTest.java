package com.welrerel.mobileit.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;

import com.welrerel.mobileit.R;
import com.welrerel.mobileit.services.BackgroundBroadcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class OmadmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Notification posted(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("Dpc_Notification", id);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void shortcutsReadyReachesTheServiceReceiverAndPostsTheShortcutNotice() {
        ServiceController<BackgroundBroadcastService> service =
                Robolectric.buildService(BackgroundBroadcastService.class).create();
        assertSame(service.get(), BackgroundBroadcastService.getInstance());

        app.sendBroadcast(new Intent("shortcuts_ready"));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();

        Notification n = posted(17);
        assertEquals(app.getString(R.string.notif_pin_shortcut_title), title(n));
        assertEquals(app.getString(R.string.channel_default_id), n.getChannelId());
    }

    @Test
    public void publicAppInstalledPostsTheSentTexts() {
        Intent i = new Intent("public_app_installed")
                .putExtra("packageIdentifier", "org.example.app")
                .putExtra("installAppNotificationTicker", "New app")
                .putExtra("installAppNotificationTitle", "Example installed")
                .putExtra("installAppNotificationContent", "Open Example from your apps")
                .putExtra("installNotificationId", 42);
        new OmadmReceiver().onReceive(app, i);

        Notification n = posted(42);
        assertEquals("Example installed", title(n));
        assertEquals("Open Example from your apps", text(n));
    }

    @Test
    public void lostModePostsAnOngoingNotice() {
        new OmadmReceiver().onReceive(app, new Intent("lost_mode"));

        Notification n = posted(127);
        assertEquals(app.getString(R.string.notif_lostmode_title), title(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void lockedWithSoundPostsTheMessageAndRings() {
        // The device has a default ringtone and an audible ring volume.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        new OmadmReceiver().onReceive(app, new Intent("locked_with_sound").putExtra("message", "Call 555"));

        assertEquals("Call 555", text(posted(55)));
        assertTrue(BackgroundBroadcastService.ringtone.isPlaying());
        BackgroundBroadcastService.getInstance().stopSound(app);
    }

    @Test
    public void createWifiNamesTheSsid() {
        new OmadmReceiver().onReceive(app, new Intent("create_wifi").putExtra("ssid", "Office"));

        Notification n = posted(17);
        assertEquals(app.getString(R.string.notif_add_wifi_config_title), title(n));
        assertTrue(text(n).contains("Office"));
    }

    @Test
    public void deactivationLeadsBackToTheLauncher() {
        new OmadmReceiver().onReceive(app, new Intent("deactivation"));

        Notification n = posted(55);
        assertEquals(app.getString(R.string.unauthenticated_notif_title), title(n));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.welrerel.mobileit.ActivationActivity", tap.getComponent().getClassName());
    }
}
