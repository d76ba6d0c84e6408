/*
 * Stores records that pair a file path, size and modification time with a notification ID, tag and
 * package name in a SQLite table, with one connection per instance. The private constructor only
 * builds the helper, and open(Context) is the only way to get an instance, so database is set by
 * getWritableDatabase before any other method runs. Rows are read by copying every column as a
 * string into ContentValues and building an InstallAppInfo, whose constructor converts the numbers
 * back; writes go the other way through toContentValues. Lookups go by row ID or by package name.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApplicationInfoDB {
    public static final String DATABASE_NAME = "app_info.db";
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_TABLE = "app_info";

    private static final String DATABASE_CREATE = 
    		"CREATE TABLE " + DATABASE_TABLE + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
    		+ InstallAppInfo.Columns.FILE_PATH + " TEXT NOT NULL,"
    		+ InstallAppInfo.Columns.FILE_SIZE + " INTEGER NOT NULL,"
    		+ InstallAppInfo.Columns.FILE_LASTMODIFIED + " INTEGER NOT NULL,"
    		+ InstallAppInfo.Columns.NOTIFICATION_ID + " INTEGER NOT NULL,"
    		+ InstallAppInfo.Columns.NOTIFICATION_TAG + " VARCHAR(30) NOT NULL,"
    		+ InstallAppInfo.Columns.PACKAGE_NAME + " VARCHAR(30) NOT NULL)";
    
    /**
     * Per instance, unlike the static fields in ActivationSettingsDB2; two open instances hold two
     * helpers on the same file.
     */
    private SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    private ApplicationInfoDB(Context ctx) {
    	this.dbHelper = new SQLiteOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {
    		@Override
    		public void onCreate(SQLiteDatabase db) {
    			db.execSQL(DATABASE_CREATE);
    		}
    		@Override
    		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    			//a simple implementation - just drop everything and recreate
    			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
    			// Every stored row is lost when DATABASE_VERSION rises.
    			onCreate(db);
    		}
    	};
    }

	private ApplicationInfoDB open() throws SQLException {
    	// The first call on a device creates the file and runs onCreate to make the table; it
    	// throws if the database cannot be opened.
    	this.database = this.dbHelper.getWritableDatabase();
    	return this;
    }
    
    public static ApplicationInfoDB open(Context ctx) {
    	return new ApplicationInfoDB(ctx).open();
    }
    
	/**
	 * Returns the new row ID or -1 on error. A null _id in the object lets SQLite pick the next
	 * ID, and every NOT NULL column must be set or the insert fails.
	 */
	public Long add(InstallAppInfo ai) {
		ContentValues values = ai.toContentValues();
        return this.database.insert(DATABASE_TABLE, null, values);
	}

	/**
	 * Closes the helper and then the connection; the instance cannot be reopened afterwards, since
	 * open() is private.
	 */
	public void close() {
    	this.dbHelper.close();
    	this.database.close();
    }
	
	public boolean delete(Long entryID) {
        // The ID is bound as text, e.g. 5 becomes "5"; the result is true only when at least one
        // row was removed.
        return this.database.delete(DATABASE_TABLE, InstallAppInfo.Columns._ID + "=?", new String[] {entryID +""}) > 0;
	}
	
	public InstallAppInfo fetchApplicationInfo(Cursor c) {
		String columnNames[] = c.getColumnNames();
		return fetchApplicationInfo(c, columnNames);
	}

	
	/**
	 * The columns array must follow the cursor's column order, since value i is paired with name
	 * i.
	 */
	public InstallAppInfo fetchApplicationInfo(Cursor c, String[] columns) {
		ContentValues values = new ContentValues();
		for (int i=0; i<columns.length; i++) {
			// Numbers are read as strings, e.g. file_size 1024 comes back as "1024", and
			// InstallAppInfo's constructor parses it with getAsLong.
			values.put(columns[i], c.getString(i));
		}
		return new InstallAppInfo(values);
	}
	
	public InstallAppInfo[] fetchApplicationInfo(String pkgName) {
		Cursor c = null;
		if (pkgName == null) {
			return null;
		}
		try {
			c = this.database.query(DATABASE_TABLE, null, InstallAppInfo.Columns.PACKAGE_NAME + "=?", new String[]{pkgName}, null, null, null);
			// A package with no rows gives an empty array; only a null name returns null.
			InstallAppInfo[] entries = new InstallAppInfo[c.getCount()];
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
	
	public InstallAppInfo get(Long entryID) {
		Cursor c = null;
		try {
			// A null entryID becomes the text "null", which matches no row, so the result is null.
			c = this.database.query(DATABASE_TABLE, null, InstallAppInfo.Columns._ID+"=?", new String[]{entryID+""}, null, null, null);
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
			c = this.database.query(DATABASE_TABLE, new String[]{InstallAppInfo.Columns._ID}, null, null, null, null, null);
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
		// The returned Cursor stays open; the caller closes it.
		return this.database.query(DATABASE_TABLE, columns, sel, selArgs, groupBy, having, order);		
	}
	
	public boolean update(Long entryID, final InstallAppInfo values) {
		ContentValues c = values.toContentValues();
		// The object's _id is written as well, so the row's ID is set to values._id; an object
		// whose _id equals entryID keeps the row under the same ID.
		return this.database.update(DATABASE_TABLE, c, InstallAppInfo.Columns._ID + "=?", new String[] {entryID+""}) > 0;
	}
	
	
}
