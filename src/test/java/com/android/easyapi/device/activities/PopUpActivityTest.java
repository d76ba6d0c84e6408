package com.android.easyapi.device.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PopUpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Answers the dialog the waiting thread launched with the given button. */
    private int answer(final PopUpActivity.PopUpConfig config, int which) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> result = executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() {
                // long enough for a cold first dialog inflation
                return config.showBlockingWithTimeout(app, true, 120000, true);
            }
        });
        Intent launched;
        while ((launched = shadowOf(app).getNextStartedActivity()) == null)
            Thread.sleep(20);
        Robolectric.buildActivity(PopUpActivity.class, launched).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        executor.shutdown();
        return result.get(60, TimeUnit.SECONDS);
    }

    private static PopUpActivity.PopUpConfig yesNo() {
        PopUpActivity.PopUpConfig config = new PopUpActivity.PopUpConfig(-1);
        config.setTitle("Work profile");
        config.setPositiveButtonText("OK", null);
        config.setNegativeButtonText("Cancel", null);
        return config;
    }

    @Test
    public void positiveButtonAnswersOne() throws Exception {
        assertEquals(1, answer(yesNo(), DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void unansweredAdminRequestGivesNull() {
        assertNull(AskAdminActivity.requestAdmin(app, new ComponentName(app, "org.example.Admin"), 50));
    }
}
