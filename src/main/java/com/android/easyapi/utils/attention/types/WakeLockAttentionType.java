package com.android.easyapi.utils.attention.types;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockAttentionType extends AttentionType {
    private static final String tag = "d";
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    /**
     * Creates an instance with given context.
     *
     * @param context
     *            the context to construct
     */
    public WakeLockAttentionType(Context context) {
        super(context);
        this.powerManager = (PowerManager) context.getSystemService("power");
        // Built once and reused by every start. The acquire has no timeout, so the lock is held
        // until stop.
        this.wakeLock = this.powerManager.newWakeLock(805306394, tag);
    }

    /**
     * Start this attention.
     */
    public void start() {
        this.wakeLock.acquire();
    }

    /**
     * Stop this attention.
     */
    public void stop() {
        // release throws when the lock is not held, as after a stop without a start. That is
        // ignored so stop can always be called.
        try {
            this.wakeLock.release();
        } catch (Exception exception) {
        }
    }
}
