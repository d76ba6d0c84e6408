package com.android.easyapi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.easyapi.database.NetworkEntry.Columns;

/**
 * Wi-Fi networks added while Wi-Fi was off (Wifi.add); WifiStateReceiver adds them to the system
 * once Wi-Fi is on, then clears them.
 */
public class ConfigDatabase extends DatabaseManager {

    private static final String DATABASE_NAME = "wifi_configs.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "networks";

    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + Columns.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + Columns.SSID + " TEXT, "
            + Columns.AUTH_ALGORITHM + " INTEGER, "
            + Columns.KEY_MANAGEMENT + " INTEGER, "
            + Columns.PRE_SHARED_KEY + " TEXT, "
            + Columns.WEP_TX_KEY_INDEX + " INTEGER, "
            + Columns.WEP_KEY + " TEXT, "
            + Columns.EAP_METHOD + " INTEGER, "
            + Columns.IDENTITY + " TEXT, "
            + Columns.PASSWORD + " TEXT, "
            + Columns.CA_CERT + " TEXT, "
            + Columns.PRIVATE_KEY + " TEXT, "
            + Columns.PRIVATE_KEY_ALGORITHM + " TEXT, "
            + Columns.CLIENT_CERT + " TEXT)";

    private static class NetworkTable extends Table<NetworkEntry> {
        NetworkTable() {
            super(TABLE_NAME, CREATE_SQL);
        }

        @Override
        protected NetworkEntry fromValues(ContentValues values) {
            return new NetworkEntry(values);
        }
    }

    private final NetworkTable table;

    private ConfigDatabase(Context context, NetworkTable table) {
        super(context, DATABASE_NAME, DATABASE_VERSION, table);
        this.table = table;
    }

    public static ConfigDatabase open(Context context) {
        return new ConfigDatabase(context, new NetworkTable());
    }

    /** @return the row id, -1 when the insert failed */
    public Long insert(NetworkEntry entry) {
        return table.insert(entry);
    }

    /** Every stored network, oldest first; the caller closes the cursor. */
    public Cursor fetchAll() {
        return table.query(null, null, null, Columns.idColumn + " ASC");
    }

    public void clear() {
        clearTables();
    }
}
