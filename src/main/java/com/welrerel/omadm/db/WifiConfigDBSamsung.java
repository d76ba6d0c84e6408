/*
 * Stores Wi-Fi network settings in one SQLite table keyed by SSID. As with the other stores,
 * callers use the static open(Context), which opens a writable database for every later call, and
 * close() comes last. Rows are written from WifiConfigInfoSamsung.toContentValues(). They are read
 * back only as a raw cursor from getAllConfigs, and destroy() empties the table.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.easyapi.utils.LogUtils;

public class WifiConfigDBSamsung {
	private static final String TAG = WifiConfigDBSamsung.class.getSimpleName();

	/** Database Parameters */
	public static final String DATABASE_NAME = "wifi_config_samsung.db";
	public static final String DATABASE_TABLE = "wifi_config_samsung";
	public static final int DATABASE_VERSION = 1;

	/**
	 * Because ssid is the primary key, a second config with an SSID already stored fails to insert
	 * and add returns -1. All the other columns accept null.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + "("
			+ WifiConfigInfoSamsung.Columns.SSID + " VARCHAR(100) PRIMARY KEY , "
			+ WifiConfigInfoSamsung.Columns.SECURITY + " VARCHAR(100) ,"
			+ WifiConfigInfoSamsung.Columns.WEPKEY_ID + " INTEGER ,"
			+ WifiConfigInfoSamsung.Columns.WEPKEY1 + " VARCHAR(1000) ,"
			+ WifiConfigInfoSamsung.Columns.USER_IDENTITY + " VARCHAR(100) ,"
			+ WifiConfigInfoSamsung.Columns.PSK + " VARCHAR(1000) ,"
			+ WifiConfigInfoSamsung.Columns.CLIENT_CERTIFICATION + " VARCHAR(100) ,"
			+ WifiConfigInfoSamsung.Columns.CA_CERTIFICATION + " VARCHAR(100) "
			+ ")";

	private SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;

	private WifiConfigDBSamsung(Context context)
	{
		// onUpgrade drops and recreates the table, so stored configs do not survive a
		// DATABASE_VERSION change.
		dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) 
		{
			@Override
			public void onCreate(SQLiteDatabase database) 
			{
				database.execSQL(DATABASE_CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
			{
				database.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
				onCreate(database);
			}
		};
	}

	private WifiConfigDBSamsung open() throws SQLException
	{
		// This must run before any other method, because the constructor leaves database null.
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public static WifiConfigDBSamsung open(Context context) 
	{
		return new WifiConfigDBSamsung(context).open();
	}

	public Long add(WifiConfigInfoSamsung wifiinfo) 
	{
		ContentValues values = wifiinfo.toContentValues();
		return database.insert(DATABASE_TABLE, null, values);
	}

	public void close() 
	{
		dbHelper.close();
		database.close();
	}

	public void destroy() 
	{
		// Removes all rows but keeps the table, and unlike the delete methods in the other stores
		// it reports no count.
		database.execSQL("delete from "+ DATABASE_TABLE);
	}

	public Cursor getAllConfigs()
	{
		LogUtils.i(TAG, "Getting ALL configs");
		// The query has no selection and no ORDER BY, so every row comes back in the order SQLite
		// returns, and the caller must close the cursor.
		return database.query(DATABASE_TABLE, null,
				null, null, null, null, null);
	}
}
