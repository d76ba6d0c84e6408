package com.android.easyapi.utils.attention;

import android.content.Context;
import android.os.PowerManager;

import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.attention.types.AttentionType;

import java.util.LinkedList;

/**
 * Drives a list of AttentionType instances together and holds its own wake lock while they run.
 * The started flag is set on a successful start and checked before any later one.
 */
public class AttentionManager {
    private static final String wakeLockTag = "a";
    private LinkedList<AttentionType> attentionTypes;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private AttentionListener listener;
    private boolean started;

    /**
     * Interface definition for a callback to be invoked when custom attention ran.
     */
    public interface AttentionListener {
        void onStart();

        void onStop();
    }

    /**
     * Creates an instance with given context.
     *
     * @param context
     *            the context to construct
     */
    public AttentionManager(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        attentionTypes = new LinkedList();
    }

    /**
     * Attempts to grab and hold a partial WakeLock.
     */
    private void acquireWakeLock() {
        // Drops the lock from an earlier acquire, so a second call never leaves an older lock
        // held.
        releaseWakeLock();
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        wakeLock.acquire();
    }

    /**
     * Release the wakelock.
     */
    private void releaseWakeLock() {
        // The lock is null before the first acquire, and release throws when the lock is not held.
        // Both cases are swallowed, so callers can release without checking.
        try {
            wakeLock.release();
        } catch (Exception startException) {
            return;
        }
    }

    /**
     * Add an attention instance.
     *
     * @param attentionType
     *            an instance of descendant of class AttentionType
     */
    public void addAttentionType(AttentionType attentionType) {
        attentionTypes.add(attentionType);
    }

    /**
     * Set a listener of this attention.
     *
     * @param listener
     *            see AttentionListener
     */
    public void setListener(AttentionListener listener) {
        this.listener = listener;
    }

    /**
     * Start the attention.
     */
    public void start() {
        // Zero schedules no timer, so the attention runs until stop is called.
        startTimed(0);
    }

    /**
     * Start the attention.
     *
     * @param duration
     *            the duration of this attention
     */
    public void startTimed(long duration) {
        // Passing null replaces any listener set earlier through setListener.
        startWithListener(duration, null);
    }

    /**
     * Start the attention.
     *
     * @param duration
     *            the duration of this attention
     * @param listener
     *            the attention listener see AttentionListener
     */
    public void startWithListener(final long duration, AttentionListener listener) {
        // Checked before the wake lock is taken, so a rejected call leaves the current lock alone.
        if (started) {
            throw new IllegalStateException("Attention is already started!");
        }
        // Taken before any type starts. Every failure below releases it again.
        acquireWakeLock();
        try {
            setListener(listener);
            // Types start in insertion order. If one throws, the types already started stay
            // running and only the wake lock is released.
            int attentionTypes_size = attentionTypes.size();
            for (int i = 0; i < attentionTypes_size; i++) {
                attentionTypes.get(i).start();
            }
            // Only a positive duration schedules the automatic stop. The finally makes the timer
            // thread call stop even when its sleep is interrupted.
            if (duration > 0) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(duration);
                        } catch (Exception e) {
                            LogUtils.logException(e);
                        } finally {
                            AttentionManager.this.stop();
                        }
                    }
                }.start();
            }
            // Set only after every type has started, so a failed start leaves the manager
            // startable.
            started = true;
        } catch (Exception e) {
            releaseWakeLock();
            // Checked and unchecked failures alike are wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * Stop this attention.
     */
    public void stop() {
        // Runs on the caller's thread or on the timer thread. The finally releases the wake lock
        // even when a type or the listener throws.
        try {
            // Types stop in the same order they were started.
            int attentionTypes_size = attentionTypes.size();
            for (int i = 0; i < attentionTypes_size; i++) {
                attentionTypes.get(i).stop();
            }
            AttentionListener listener = this.listener;
            if (listener != null) {
                listener.onStop();
            }
        } finally {
            started = false;
            releaseWakeLock();
        }
    }
}
