/*
 * Keeps a table of package names with notification IDs in its own SQLite file. open(Context) is
 * the only entry point and sets the connection before any other call can run, and each instance
 * owns its helper and connection. Rows become UninstallAppInfo objects by copying each column as
 * text into ContentValues, and objects go back through toContentValues for insert and update.
 * Entries can be listed in full, filtered by package name or fetched by row ID.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApplicationtoUninstallDB {
    public static final String DATABASE_NAME = "app_uninstall_info.db";
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_TABLE = "app_uninstall_info";

    private static final String DATABASE_CREATE = 
    		"CREATE TABLE " + DATABASE_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
    		+ UninstallAppInfo.Columns.NOTIFICATION_ID + " INTEGER NOT NULL,"
    		+ UninstallAppInfo.Columns.PACKAGE_NAME + " VARCHAR(30) NOT NULL)";
    
    /**
     * Owned by this instance only; close() ends both.
     */
    private SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    private ApplicationtoUninstallDB(Context ctx) {
    	this.dbHelper = new SQLiteOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {
    		@Override
    		public void onCreate(SQLiteDatabase db) {
    			db.execSQL(DATABASE_CREATE);
    		}
    		@Override
    		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    			//a simple implementation - just drop everything and recreate
    			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
    			// A version bump drops the table and every entry in it.
    			onCreate(db);
    		}
    	};
    }

	private ApplicationtoUninstallDB open() throws SQLException {
    	this.database = this.dbHelper.getWritableDatabase();
    	return this;
    }
    
    public static ApplicationtoUninstallDB open(Context ctx) {
    	return new ApplicationtoUninstallDB(ctx).open();
    }
    
	/**
	 * Returns the row ID SQLite assigned or used, or -1 on failure; both NOT NULL columns have to
	 * be present in the values.
	 */
	public Long add(UninstallAppInfo ai) {
		ContentValues values = ai.toContentValues();
        return this.database.insert(DATABASE_TABLE, null, values);
	}

	public void close() {
    	this.dbHelper.close();
    	this.database.close();
    }
	
	public boolean delete(Long entryID) {
        // True when a row with that ID existed and was removed; a null ID is bound as "null" and
        // deletes nothing.
        return this.database.delete(DATABASE_TABLE, UninstallAppInfo.Columns._ID + "=?", new String[] {entryID +""}) > 0;
	}

	public UninstallAppInfo[] fetchAllEntries() {
		Cursor c = null;
		try {
			c = this.database.query(DATABASE_TABLE, null, null, null, null, null, null);
			// The array is sized from the row count, so an empty table yields a zero-length array
			// rather than null, and each row fills the slot at its cursor position.
			UninstallAppInfo[] entries = new UninstallAppInfo[c.getCount()];
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				entries[c.getPosition()] = fetchApplicationInfo(c);
				c.moveToNext();
			}
			return entries;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Uses the cursor's own column list, so it works both for full-row queries and for any
	 * projection passed to query.
	 */
	public UninstallAppInfo fetchApplicationInfo(Cursor c) {
		String columnNames[] = c.getColumnNames();
		return fetchApplicationInfo(c, columnNames);
	}
	
	public UninstallAppInfo fetchApplicationInfo(Cursor c, String[] columns) {
		ContentValues values = new ContentValues();
		for (int i=0; i<columns.length; i++) {
			// Integers are copied as text, e.g. notification_id 42 becomes "42", and
			// UninstallAppInfo receives them in that form.
			values.put(columns[i], c.getString(i));
		}
		return new UninstallAppInfo(values);
	 }	
	
	/**
	 * A null name returns null; a name with no rows returns an empty array.
	 */
	public UninstallAppInfo[] fetchApplicationInfo(String pkgName) {
		Cursor c = null;
		if (pkgName == null) {
			return null;
		}
		try {
			c = this.database.query(DATABASE_TABLE, null, UninstallAppInfo.Columns.PACKAGE_NAME + "=?", new String[]{pkgName}, null, null, null);
			UninstallAppInfo[] entries = new UninstallAppInfo[c.getCount()];
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				entries[c.getPosition()] = fetchApplicationInfo(c);
				c.moveToNext();
			}
			return entries;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
	}
	
	public UninstallAppInfo get(Long entryID) {
		Cursor c = null;
		try {
			c = this.database.query(DATABASE_TABLE, null, UninstallAppInfo.Columns._ID+"=?", new String[]{entryID+""}, null, null, null);
			// moveToFirst returns false on an empty result, which is how a missing ID turns into
			// null.
			boolean present = c.moveToFirst();
			if (present) {
				return fetchApplicationInfo(c);
			} else {
				return null;	
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	public Long[] getIds() {
		Cursor c = null;
		try {
			// Only _id is selected, so getLong(0) reads that column.
			c = this.database.query(DATABASE_TABLE, new String[]{UninstallAppInfo.Columns._ID}, null, null, null, null, null);
			Long[] ids = new Long[c.getCount()];
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				ids[c.getPosition()] = c.getLong(0);
				c.moveToNext();
			}
			return ids;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Uses the builtin SQLiteDatabase.query(...)
	 */
	public Cursor query(String[] columns, String sel, String[] selArgs, String groupBy, String having, String order) {
		// The Cursor is handed back open; closing it falls to the caller.
		return this.database.query(DATABASE_TABLE, columns, sel, selArgs, groupBy, having, order);		
	}
	
	public boolean update(Long entryID, final UninstallAppInfo values) {
		ContentValues c = values.toContentValues();
		// Every field of values, its _id included, is written to the row matched by entryID; the
		// result is true when a row was changed.
		return this.database.update(DATABASE_TABLE, c, UninstallAppInfo.Columns._ID + "=?", new String[] {entryID+""}) > 0;
	}
	
	
}
