/*
 * Persists connection profiles, each holding a profile name, client and server credentials and a
 * server address, in one SQLite table. The profiles are exposed through the DataCache and
 * IdentifiableStore interfaces, keyed by row id. As in the other stores, the static open(Context)
 * creates the helper and opens a writable database, which every other method needs, and close()
 * comes last. Rows become Profile objects by copying every column as text into ContentValues.
 * Lookup works by id, by server_username, or across all rows at once.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.android.easyapi.device.utils.DataCache;
import com.android.easyapi.device.utils.IdentifiableStore;

public class ProfileDB implements DataCache<Long, Profile>, IdentifiableStore<Long, Profile>
{
	/** Database Parameters */
	public static final String DATABASE_NAME = "profiles.db";
	public static final String DATABASE_TABLE = "profiles";
	public static final int DATABASE_VERSION = 1;

	/**
	 * server_username is UNIQUE, so a second profile with the same server username fails to
	 * insert, although SQLite still allows several rows with a null there. Every other column
	 * except profile_name is NOT NULL.
	 */
	private static final String DATABASE_CREATE = String.format("CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s VARCHAR(15) NOT NULL, %s VARCHAR(15) NOT NULL, %s VARCHAR(15) UNIQUE, %s VARCHAR(15) NOT NULL, %s VARCHAR(50) NOT NULL);",
			DATABASE_TABLE,
			BaseColumns._ID,
			"profile_name",
			"client_username",
			"client_password",
			"server_username",
			"server_password",
			"server_address");

	private SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;

	private ProfileDB(Context context)
	{
		// onUpgrade drops and recreates the table, so existing profiles are lost when
		// DATABASE_VERSION changes.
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

	/**
	 * All columns, including the integer _id, are read with getString and handed over as strings.
	 */
	private Profile fetchProfile(Cursor cursor) 
	{
		ContentValues values = new ContentValues();
		String[] columnNames = cursor.getColumnNames();
		for(int i=0; i<columnNames.length; i++)
			values.put(columnNames[i], cursor.getString(i));
		return new Profile(values);
	}

	private ProfileDB open() throws SQLException
	{
		// This must run before any other method, because the constructor alone leaves database
		// null.
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public static ProfileDB open(Context context) 
	{
		return new ProfileDB(context).open();
	}

	@Override
	public Long add(Profile profile) 
	{
		ContentValues values = profile.toContentValues();
		// insert returns a primitive long that is boxed here. On failure, such as a duplicate
		// server_username, that value is -1, and it is what gets copied into profile.id.
		Long profileId = database.insert(DATABASE_TABLE, null, values);
			if(profileId != null)
				profile.id = profileId;
			return profileId;
	}

	public void close() 
	{
		dbHelper.close();
		database.close();
	}

	@Override
	public boolean delete(Long profileId) 
	{
		// The id is bound as its decimal text, so 12 becomes "12".
		return database.delete(DATABASE_TABLE, BaseColumns._ID + "=?", new String[]{profileId + ""}) > 0;
	}

	public Profile[] fetchAllProfiles() 
	{
		Cursor cursor = null;
		Profile[] profiles;
		try
		{
			cursor = database.query(DATABASE_TABLE, null, null, null, null, null, null);
			// The array is sized from getCount and filled by cursor position, so slot i holds the
			// i-th row returned. An empty table yields a zero-length array, not null.
			profiles = new Profile[cursor.getCount()];
			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				profiles[cursor.getPosition()] = fetchProfile(cursor);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return profiles;
	}

	/**
	 * The lookup matches server_username. Because that column is UNIQUE, at most one row can
	 * match. A null argument returns null without querying.
	 */
	public Profile fetchProfile(String serverUsername) 
	{
		if(serverUsername == null)
			return null;
		Cursor cursor = null;
		try
		{
			cursor = database.query(DATABASE_TABLE, null, "server_username" + "=?", new String[]{serverUsername}, null, null, null);
			if(cursor.moveToFirst())
				return fetchProfile(cursor);
			else
				return null;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}

	@Override
	public Profile get(Long profileId) 
	{
		Cursor cursor = null;
		try
		{
			// Because _id is the primary key, at most one row can match, and a miss returns null.
			cursor = database.query(DATABASE_TABLE, null, BaseColumns._ID + "=?", new String[]{profileId + ""}, null, null, null);
			if(cursor.moveToFirst())
				return fetchProfile(cursor);
			else
				return null;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}
	@Override
	public Long[] getIds() 
	{
		Cursor cursor = null;
		Long[] ids;
		try
		{
			// Only _id is fetched, so getLong(0) reads it directly. With three rows the result has
			// length 3, and with none it has length 0.
			cursor = database.query(DATABASE_TABLE, new String[]{BaseColumns._ID}, null, null, null, null, null);
			ids = new Long[cursor.getCount()];
			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				ids[cursor.getPosition()] = cursor.getLong(0);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return ids;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
	{
		return database.query(DATABASE_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	@Override
	public boolean update(Long profileId, Profile updatedProfile) 
	{
		ContentValues values = updatedProfile.toContentValues();
		// Returns true only when a row with profileId existed, and it writes whatever keys
		// toContentValues() supplies.
		return database.update(DATABASE_TABLE, values, BaseColumns._ID + "=?", new String[]{profileId + ""}) > 0;
	}
}
