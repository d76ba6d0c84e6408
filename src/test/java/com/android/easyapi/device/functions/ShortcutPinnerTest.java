package com.android.easyapi.device.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.android.easyapi.database.PinnedShortcutStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutPinnerTest {

    @Test
    public void pinnedShortcutIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        new ShortcutPinner(context).addWebClip("Intranet", "http://127.0.0.1/portal");

        PinnedShortcutStore store = PinnedShortcutStore.getInstance(context);
        Cursor cursor = store.popFirst();
        assertTrue(cursor.moveToFirst());
        assertEquals("Intranet", cursor.getString(cursor.getColumnIndex("shortcut_title")));
        assertEquals(Intent.ACTION_VIEW, cursor.getString(cursor.getColumnIndex("shortcut_action")));
        assertEquals("http://127.0.0.1/portal", cursor.getString(cursor.getColumnIndex("shortcut_target")));
        cursor.close();
        assertTrue(store.isEmpty());
        store.close();
    }
}
