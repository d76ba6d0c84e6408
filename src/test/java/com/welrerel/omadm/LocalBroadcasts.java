package com.welrerel.omadm;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * LocalBroadcastManager keeps the first Application it is given in a static field, and Robolectric
 * gives each test a new one: a test that sent local broadcasts forgets the manager, so the next
 * test's receivers get that test's Application.
 */
public final class LocalBroadcasts {

    public static void forget() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
