package com.android.easyapi.device.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A screen that asks the system for one thing on behalf of a waiting thread: it starts its
 * request ({@link #onRequest()}), usually for a result, and hands TRUE (RESULT_OK) or FALSE back
 * to {@link #startAndWait}, which gives null when no answer came within the timeout.
 */
abstract class WaitingActivity extends Activity {

    static final String EXTRA_REQUEST_ID = "com.android.easyapi.REQUEST_ID";
    static final int REQUEST_CODE = 1;

    private static final AtomicInteger nextId = new AtomicInteger();
    private static final Map<Integer, Request> requests = new ConcurrentHashMap<>();

    private static class Request {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Boolean result;
    }

    /** Starts the activity of the intent and waits; must not run on the main thread. */
    static Boolean startAndWait(Context context, Intent intent, long timeoutMillis) {
        int id = nextId.incrementAndGet();
        Request request = new Request();
        requests.put(id, request);
        try {
            context.startActivity(intent.putExtra(EXTRA_REQUEST_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            request.done.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            requests.remove(id);
        }
        return request.result;
    }

    /** Starts the system request of this screen. */
    protected abstract void onRequest();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            onRequest();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finishWith(resultCode == RESULT_OK);
    }

    protected void finishWith(boolean success) {
        Request request = requests.get(getIntent().getIntExtra(EXTRA_REQUEST_ID, -1));
        if (request != null) {
            request.result = success;
            request.done.countDown();
        }
        finish();
    }
}
