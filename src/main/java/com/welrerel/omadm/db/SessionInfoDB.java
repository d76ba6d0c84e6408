/*
 * Keeps session records in one SQLite table with an autoincrement id and a NOT NULL
 * last_connection_date. Callers get an instance only through the static open(Context), which
 * builds the helper and opens a writable database for all later calls, and close() ends its use.
 * Records go in through SessionInfo.toContentValues() and come back either as ContentValues built
 * with getLong or, in getLast, by parsing the column strings. Deletes can remove everything,
 * remove a single id, or query raw rows.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class SessionInfoDB 
{
	/** Database Parameters */
	public static final String DATABASE_NAME = "session_info.db";
	public static final String DATABASE_TABLE = "session_info";
	public static final int DATABASE_VERSION = 1;

	/**
	 * Because last_connection_date is NOT NULL, adding a SessionInfo whose date is null fails, and
	 * add then returns -1.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + "("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ SessionInfo.Columns.LAST_CONNECTION_DATE + " int NOT NULL)";

	private SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;

	private SessionInfoDB(Context context)
	{
		// onUpgrade drops and recreates the table, so all session rows are discarded on a version
		// change.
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

	private SessionInfo fetchSessionInfo(Cursor cursor) 
	{
		return fetchSessionInfo(cursor, cursor.getColumnNames());
	}

	/**
	 * Each column is read with getLong, unlike the string reads in the other stores, which works
	 * because both columns hold integers.
	 */
	private SessionInfo fetchSessionInfo(Cursor cursor, String[] columnNames) 
	{
		ContentValues values = new ContentValues();
		for(int i=0; i<columnNames.length; i++)
			values.put(columnNames[i], cursor.getLong(i));
		return new SessionInfo(values);
	}

	private SessionInfoDB open() throws SQLException
	{
		// This must run before any query, because the constructor leaves database null.
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public static SessionInfoDB open(Context context) 
	{

		return new SessionInfoDB(context).open();
	}

	public Long add(SessionInfo sessionInfo) 
	{
		ContentValues values = sessionInfo.toContentValues();
		return database.insert(DATABASE_TABLE, null, values);
	}

	public void close() 
	{
		dbHelper.close();
		database.close();
	}

	public boolean delete() 
	{
		// The where clause "1" deletes every row, and the result is true only if at least one was
		// present.
		return database.delete(DATABASE_TABLE, "1", null) > 0;
	}

	public boolean delete(Long sessionInfoId) 
	{
		return database.delete(DATABASE_TABLE, BaseColumns._ID + "=?", new String[]{sessionInfoId + ""}) > 0;
	}

	public SessionInfo get(Long sessionInfoId) 
	{
		Cursor cursor = null;
		try
		{
			cursor = database.query(DATABASE_TABLE, null, BaseColumns._ID + "=?", new String[]{sessionInfoId + ""}, null, null, null);
			if(cursor.moveToFirst())
				return fetchSessionInfo(cursor);
			else
				return null;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}

	public Long[] getIds() 
	{
		Cursor cursor = null;
		try
		{
			cursor = database.query(DATABASE_TABLE, new String[]{BaseColumns._ID}, null, null, null, null, null);
			// Unlike ProfileDB.getIds, an empty table returns null here instead of an empty array,
			// so callers must check for null.
			if(cursor.getCount() > 0)
			{
				Long[] ids = new Long[cursor.getCount()];
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
					ids[cursor.getPosition()] = cursor.getLong(0);
				return ids;
			}
			else
				return null;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}
	
	public SessionInfo getLast() 
	{
		Cursor cursor = null;
		try
		{
			// There is no ORDER BY, so the row taken is whichever one the cursor yields last. With
			// ids 1, 2 and 3 returned in that order, the result has _id 3.
			cursor = database.query(DATABASE_TABLE, new String[]{BaseColumns._ID,SessionInfo.Columns.LAST_CONNECTION_DATE}, null,null, null, null, null);
			if(cursor.getCount() != 0)
			{
				SessionInfo sessionInfo = new SessionInfo();
				// After a nonzero count moveToLast succeeds, so both fields are filled from the
				// strings parsed with Long.parseLong.
				if(cursor.moveToLast())
				{
					sessionInfo._id = Long.parseLong(cursor.getString(0));
					sessionInfo.last_connection_date = Long.parseLong(cursor.getString(1));
				}
				return sessionInfo;
			}
			else
			{
				return null;
			}
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}

	public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
	{
		// The caller owns the returned cursor and must close it.
		return database.query(DATABASE_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public boolean update(Long sessionInfoId, SessionInfo updatedSessionInfo) 
	{
		ContentValues values = updatedSessionInfo.toContentValues();
		// Returns true only when a row with that id existed, and the keys from toContentValues(),
		// _id included, are written.
		return database.update(DATABASE_TABLE, values, BaseColumns._ID + "=?", new String[]{sessionInfoId + ""}) > 0;
	}


}
