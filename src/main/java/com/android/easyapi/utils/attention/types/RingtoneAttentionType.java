package com.android.easyapi.utils.attention.types;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.android.easyapi.utils.LogUtils;

public class RingtoneAttentionType extends AttentionType {
    private static final String tag = "c";
    public static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    public static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    /**
     * Each type is a single bit, and TYPE_ALL is their union: 1 | 2 | 4 = 7.
     */
    public static final int TYPE_ALARM = RingtoneManager.TYPE_ALARM;
    public static final int TYPE_ALL = RingtoneManager.TYPE_ALL;

    private boolean interruptOnStop;
    private Ringtone ringtone;
    private int ringtoneType;

    /**
     * Creates an instance with given context.
     *
     * @param context
     *            the context to construct
     * @param ringtoneType
     *            the type of ringtone. valid values are TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM and TYPE_ALL.
     * @param interruptOnStop
     *            set true if you want to interrupt the ringtone.
     */
    public RingtoneAttentionType(Context context, int ringtoneType, boolean interruptOnStop) {
        super(context);
        this.ringtoneType = ringtoneType;
        this.interruptOnStop = interruptOnStop;
    }

    /**
     * Returns the length in milliseconds, or -1 when the source cannot be set or prepared. The
     * player is released on both paths.
     */
    public static long getRingtoneDuration(Context context, int ringtoneType) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, RingtoneManager.getDefaultUri(ringtoneType));
            player.prepare();
            return player.getDuration();
        } catch (Exception e) {
            LogUtils.logException(e);
            return -1;
        } finally {
            player.release();
        }
    }

    /**
     * Start this attention.
     */
    public void start() {
        // A new Ringtone is fetched on every start, so stop acts only on the one from the latest
        // start.
        Uri soundUri = RingtoneManager.getDefaultUri(ringtoneType);
        ringtone = RingtoneManager.getRingtone(context, soundUri);
        ringtone.play();
    }

    /**
     * Stop this attention.
     */
    public void stop() {
        LogUtils.logDebug(tag, "stop: interrupt_on_stop=" + interruptOnStop, context);
        // With interruptOnStop false, the sound keeps playing after stop until it ends by itself.
        if (interruptOnStop) {
            ringtone.stop();
        }
    }
}
