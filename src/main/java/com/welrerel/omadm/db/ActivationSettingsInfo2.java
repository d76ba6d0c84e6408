/*
 * Holds one key/value row of the settings table as a plain object, built from ContentValues and
 * turned back into ContentValues for inserts and updates. Equality and hashing both use toString,
 * so two objects match when their _id, key and value print the same.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;

public class ActivationSettingsInfo2 {

    public Long _id; // The ID in the table
    public String key;
    public String value;

    public ActivationSettingsInfo2(ContentValues c) {
        // getAsLong also accepts the string form that the cursor readers put in, e.g. "12" gives
        // 12; a missing _id leaves null.
        _id = c.getAsLong(Columns._ID);
        key = c.getAsString(Columns.KEY);
        value = c.getAsString(Columns.VALUE);
    }

    /**
     * Equals by comparing the human-readable String artifact
     */
    @Override
    public boolean equals(Object another) {
        if (another instanceof ActivationSettingsInfo2) {
            return toString().equals(another.toString());    
        }
        return false;
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public ContentValues toContentValues() {
        ContentValues c = new ContentValues();
        c.put(Columns._ID, _id);
        c.put(Columns.KEY, key);
        c.put(Columns.VALUE, value);
        return c;
    }

    /**
     * Generates a human readable artifact from all fields 
     * Used in equals()
     */
    @Override
    public String toString() {
        String r = this.getClass().getSimpleName() + " {";
        r += Columns._ID + "=" + _id;
        r += ", " + Columns.KEY + "=" + key;
        r += ", " + Columns.VALUE + "=" + value;
        r += " }";
        return r;
    }
    
    public static interface Columns {
        public static final String _ID = "_id";
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }
    
}
