package com.welrerel.omadm.omatree.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class APTest {

    /** The telephony APN table, as content://telephony/carriers serves it. */
    public static class Carriers extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT, type TEXT, user TEXT,"
                    + " password TEXT, mcc TEXT, mnc TEXT, numeric TEXT, current TEXT DEFAULT '1')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("carriers", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("carriers", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("carriers", values, "_id=?", new String[] { uri.getLastPathSegment() });
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("carriers", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** Adds the items as one Add command does: every AddNode, then every CommitAdd. */
    private void add(OmaTreeEngine engine, String... uriAndData) {
        OmaTreeItem[] items = new OmaTreeItem[uriAndData.length / 2];
        for (int i = 0; i < items.length; i++) {
            items[i] = new OmaTreeItem(uriAndData[2 * i], "chr", null, uriAndData[2 * i + 1]);
            assertEquals(200, engine.AddNode(items[i]));
        }
        for (OmaTreeItem item : items) {
            engine.CommitAdd(item);
        }
    }

    @Test
    public void apnAndWpaNetworkAreAddedReadBackAndDeleted() throws Exception {
        Robolectric.setupContentProvider(Carriers.class, "telephony");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        OmaTreeEngine engine = new OmaTreeEngine(app, null);

        add(engine, "./AP/a1", null,
                "./AP/a1/NAPDef/1/Name", "Office APN",
                "./AP/a1/NAPDef/1/NAPAddr", "internet.example",
                "./AP/a1/NAPDef/1/NAPAuthInf/1/AuthName", "user1",
                "./AP/a1/NAPDef/1/Bearer/1/BearerL", "GSM-GPRS");
        add(engine, "./AP/a2", null,
                "./AP/a2/NAPDef/1/WLAN/1/SSID", "OfficeWifi",
                "./AP/a2/NAPDef/1/WLAN/1/SecurityMode", "WPA",
                "./AP/a2/NAPDef/1/WLAN/1/WPAVersion", "2",
                "./AP/a2/NAPDef/1/WLAN/1/WPAPreSharedKey", "secret-key",
                "./AP/a2/NAPDef/1/Bearer/1/BearerL", "WLAN");

        List<String> ids = Arrays.asList(engine.GetNode("./AP").Data.split("/"));
        assertEquals(2, ids.size());
        String apn = ids.get(0);
        String wlan = ids.get(1);
        assertTrue(apn.startsWith("g_"));
        assertTrue(wlan.startsWith("w_"));
        assertEquals("Office APN", engine.GetNode("./AP/" + apn + "/NAPDef/1/Name").Data);
        assertEquals("internet.example", engine.GetNode("./AP/" + apn + "/NAPDef/1/NAPAddr").Data);
        assertEquals("user1", engine.GetNode("./AP/" + apn + "/NAPDef/1/NAPAuthInf/1/AuthName").Data);
        assertEquals("OfficeWifi", engine.GetNode("./AP/" + wlan + "/NAPDef/1/WLAN/1/SSID").Data);
        assertEquals("WPA", engine.GetNode("./AP/" + wlan + "/NAPDef/1/WLAN/1/SecurityMode").Data);
        assertEquals("WLAN", engine.GetNode("./AP/" + wlan + "/NAPDef/1/Bearer/1/BearerL").Data);

        assertEquals(200, engine.DeleteNode("./AP/" + apn));

        assertEquals(wlan, engine.GetNode("./AP").Data);
    }

    @Test
    public void replacedSecurityModeAndKeyReadBackAsWritten() throws Exception {
        Robolectric.setupContentProvider(Carriers.class, "telephony");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        OmaTreeEngine engine = new OmaTreeEngine(app, null);
        add(engine, "./AP/a3", null,
                "./AP/a3/NAPDef/1/WLAN/1/SSID", "Lab",
                "./AP/a3/NAPDef/1/WLAN/1/SecurityMode", "WEP",
                "./AP/a3/NAPDef/1/WLAN/1/WEPKey/1/Data", "abcde",
                "./AP/a3/NAPDef/1/Bearer/1/BearerL", "WLAN");
        String wlan = "./AP/" + engine.GetNode("./AP").Data + "/NAPDef/1/WLAN/1/";

        assertEquals(200, engine.ReplaceNode(new OmaTreeItem(wlan + "SecurityMode", "chr", null, "WPA")));
        assertEquals(200, engine.ReplaceNode(new OmaTreeItem(wlan + "WPAPreSharedKey", "chr", null, "new-key")));

        assertEquals("WPA", engine.GetNode(wlan + "SecurityMode").Data);
        assertEquals("\"new-key\"", engine.GetNode(wlan + "WPAPreSharedKey").Data);
    }
}
