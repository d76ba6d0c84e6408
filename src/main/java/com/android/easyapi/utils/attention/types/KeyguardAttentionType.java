package com.android.easyapi.utils.attention.types;

import android.app.KeyguardManager;
import android.content.Context;

public class KeyguardAttentionType extends AttentionType {
    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Creates an instance with given context.
     *
     * @param context
     *            the context to construct
     */
    public KeyguardAttentionType(Context context) {
        super(context);
        this.keyguardManager = (KeyguardManager) context.getSystemService("keyguard");
        // A single lock is created up front, so start and stop act on the same lock.
        // reenableKeyguard only undoes a disable made through that lock.
        this.keyguardLock = keyguardManager.newKeyguardLock("keyguard");
    }

    /**
     * Start this attention.
     */
    public void start() {
        this.keyguardLock.disableKeyguard();
    }

    /**
     * Stop this attention.
     */
    public void stop() {
        this.keyguardLock.reenableKeyguard();
    }
}
