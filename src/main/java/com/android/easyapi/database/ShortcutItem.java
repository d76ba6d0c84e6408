package com.android.easyapi.database;

import android.content.ContentValues;

/**
 * One row of PinnedShortcutStore: the intent action, title, target (a phone number or URL) and
 * icon bytes of a pinned shortcut.
 */
public class ShortcutItem {

    public String action;
    public String title;
    public String intent;
    public byte[] icon;

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("shortcut_action", action);
        values.put("shortcut_title", title);
        values.put("shortcut_target", intent);
        values.put("shortcut_icon", icon);
        return values;
    }
}
