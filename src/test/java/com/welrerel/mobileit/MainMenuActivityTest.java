package com.welrerel.mobileit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import com.android.easyapi.database.PinnedShortcutStore;
import com.android.easyapi.device.functions.ShortcutPinner;
import com.welrerel.mobileit.services.BackgroundBroadcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void pinsTheStoredShortcutsAndEmptiesTheStore() {
        Application app = RuntimeEnvironment.getApplication();
        new ShortcutPinner(app).addTelephone("Help desk", "555");
        new ShortcutPinner(app).addTelephone("Security", "556");
        new ShortcutPinner(app).addTelephone("Hotline", "01 23 45 67 89");
        // no target can be read from this one: ShortcutPinner stores it, then throws on the install
        // broadcast; the main menu drops it
        try {
            new ShortcutPinner(app).addWebClip("Bad link", "http://intranet example.com");
        } catch (NullPointerException expected) { }

        Robolectric.buildActivity(MainMenuActivity.class).setup();

        assertEquals(3, app.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
        PinnedShortcutStore store = PinnedShortcutStore.getInstance(app);
        assertTrue(store.isEmpty());
        store.close();
    }
}
