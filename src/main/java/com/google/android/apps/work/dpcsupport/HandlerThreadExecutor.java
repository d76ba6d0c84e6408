package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

// Not part of the public API.
/** An executor that creates a single-use HandlerThread on demand. */
class HandlerThreadExecutor implements Executor {

    @Override
    public void execute(Runnable runnable) throws NullPointerException, RejectedExecutionException {
        Objects.requireNonNull(runnable, "Runnable cannot be null");

        // Each call starts a new thread named after the runnable's class. That thread runs only
        // this runnable and then ends.
        HandlerThread handlerThread = new HandlerThread(runnable.getClass().getName());
        handlerThread.start();

        Handler threadHandler = new Handler(handlerThread.getLooper());
        threadHandler.post(runnable);

        // Will let pending tasks run, but no new ones will be successfully posted.
        handlerThread.quitSafely();
    }
}
