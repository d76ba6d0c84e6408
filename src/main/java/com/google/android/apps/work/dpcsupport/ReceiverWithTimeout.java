/*
 * Waits once for a broadcast matching a filter or for a timeout, whichever comes first, and calls
 * exactly one of two subclass hooks. Both paths go through the synchronized finish, whose finished
 * flag lets only the first caller unregister the receiver and run a hook. Broadcast handling is
 * posted to the handler, so onBroadcast and onTimeout both run on the handler's thread. start
 * registers the receiver and schedules the timeout, and must be called for anything to happen.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/** Not part of the public API. */
abstract class ReceiverWithTimeout {

    private final Context context;
    private final Handler handler;
    private final IntentFilter filter;
    private final long timeoutMillis;
    /**
     * Set to null after unregistering, so a second unregister attempt is skipped.
     */
    private BroadcastReceiver receiver;
    private boolean finished;

    /** The receiver will register and deregister itself as needed. */
    ReceiverWithTimeout(
            Context context, Handler handler, IntentFilter filter, long timeoutMillis) {
        this.context = context;
        this.handler = handler;
        this.filter = filter;
        this.timeoutMillis = timeoutMillis;

        this.receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        // Only intents whose action the filter names are passed on; others are
                        // ignored.
                        if (ReceiverWithTimeout.this.filter.hasAction(intent.getAction())) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            finish(false, intent);
                                        }
                                    });
                        }
                    }
                };
        this.finished = false;
    }

    /**
     * The first call wins. Later calls, such as the timeout runnable firing after a broadcast,
     * change nothing.
     */
    private synchronized void finish(boolean isTimeout, Intent intent) {
        if (!finished) {
            finished = true;
            unregisterReceiver();
            if (isTimeout) {
                onTimeout();
            } else {
                onBroadcast(intent);
            }
        }
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            // The receiver is unregistered before the hook runs, so no further broadcasts reach
            // it.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    abstract void onTimeout();

    abstract void onBroadcast(Intent intent);

    /**
     * The timeout runnable is never removed, but once a broadcast has finished the wait, the
     * finished flag turns it into a no-op.
     */
    void start() {
        context.registerReceiver(receiver, filter);
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        finish(true, null);
                    }
                },
                timeoutMillis);
    }
}
