package com.welrerel.mobileit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welrerel.mobileit.services.BackgroundBroadcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    @Test
    public void startsTheBackgroundServiceAndAsksForTheMandatoryPermissions() {
        BackgroundBroadcastService.isRunning = false; // static: other tests' services outlive them
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        Intent service = shadowOf(menu).getNextStartedService();
        assertEquals(BackgroundBroadcastService.class.getName(), service.getComponent().getClassName());
        Intent prompt = shadowOf(menu).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(0, prompt.getIntExtra(MessageActivity.REQUEST_CODE, -1));
    }
}
