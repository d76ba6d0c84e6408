package com.android.easyapi.device.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APNTest {

    /** The system's carriers table, as the telephony provider serves it. */
    public static class CarriersProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, numeric TEXT, mcc TEXT, mnc TEXT,"
                    + " apn TEXT, user TEXT, password TEXT, type TEXT, current INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("carriers", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("carriers", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("carriers", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("carriers", values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void registerCarriers() {
        Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
    }

    @Test
    public void addsListsAndDeletesApns() {
        APN apns = new APN(RuntimeEnvironment.getApplication());
        Long internet = apns.add(new APN.ApnEntry().putString(APN.ApnEntry.APN, "internet").setTypes("default", "supl"));
        Long mms = apns.add(new APN.ApnEntry().putString(APN.ApnEntry.NAME, "MMS").putString(APN.ApnEntry.APN, "mms"));

        assertEquals(2, apns.getAllApns().length);
        assertEquals("Unknown", apns.get(internet).getString(APN.ApnEntry.NAME));
        assertEquals("default,supl", apns.get(internet).getString(APN.ApnEntry.TYPE));

        assertTrue(apns.delete(internet));
        assertEquals(1, apns.getAllApns().length);
        assertEquals("mms", apns.get(mms).getString(APN.ApnEntry.APN));
        // an APN id that does not exist
        assertFalse(apns.delete(9999L));
    }
}
