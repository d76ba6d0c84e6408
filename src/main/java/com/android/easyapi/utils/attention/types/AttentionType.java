package com.android.easyapi.utils.attention.types;

import android.content.Context;

/**
 * One way of getting attention. AttentionManager calls start and stop on each registered instance
 * in list order.
 */
public abstract class AttentionType {
    protected Context context;

    /**
     * Creates an instance with given context.
     *
     * @param context
     *            the context to construct
     */
    public AttentionType(Context context) {
        this.context = context;
    }

    /**
     * Start this attention.
     */
    public abstract void start();

    /**
     * Stop this attention.
     */
    public abstract void stop();
}
