/*
 * Stores per-package permission policies in one SQLite table, where each row holds a package name,
 * a permission and an integer policy. Callers get an instance only through the static
 * open(Context), which builds the helper and then opens a writable database. Every other method
 * works on that database field, so close() has to be the last call. Reads copy each column of the
 * current cursor row into ContentValues and pass them to the PermissionsPolicy constructor, and
 * writes go the other way through toContentValues().
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.android.easyapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionsPolicyDB {
	private static final String TAG = PermissionsPolicyDB.class.getSimpleName();

	/** Database Parameters */
	public static final String DATABASE_NAME = "permissions_policy.db";
	public static final String DATABASE_TABLE = "permissions_policy";
	public static final int DATABASE_VERSION = 1;

	/**
	 * Only _id is unique, so the schema allows several rows with the same package_name and
	 * permission.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + "("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "package_name" + " TEXT NOT NULL, "
			+ "permission" + " TEXT NOT NULL, "
			+ "policy" + " INTEGER NOT NULL "
			+ ")";

	private SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;

	private PermissionsPolicyDB(Context context)
	{
		// When DATABASE_VERSION changes, onUpgrade drops the table and recreates it, so stored
		// policies are not kept across a version bump.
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

	private PermissionsPolicy fetchPolicy(Cursor cursor) 
	{
		return fetchPolicy(cursor, cursor.getColumnNames());
	}

	/**
	 * Every column is read with getString, so the integer _id and policy reach the
	 * PermissionsPolicy constructor as strings inside the ContentValues.
	 */
	private PermissionsPolicy fetchPolicy(Cursor cursor, String[] columnNames) 
	{
		ContentValues values = new ContentValues();
		for(int i=0; i<columnNames.length; i++)
			values.put(columnNames[i], cursor.getString(i));
		return new PermissionsPolicy(values);
	}

	/**
	 * This must run before any other call, because the private constructor alone leaves database
	 * null.
	 */
	private PermissionsPolicyDB open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public static PermissionsPolicyDB open(Context context) 
	{
		return new PermissionsPolicyDB(context).open();
	}

	public Long add(PermissionsPolicy policy) 
	{
		LogUtils.log(TAG, "Add PermissionPolicy: "+policy.toString());
		ContentValues values = policy.toContentValues();
		// Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
		return database.insert(DATABASE_TABLE, null, values);
	}

	public void close() 
	{
		dbHelper.close();
		database.close();
	}

	/**
	 * Both columns must match exactly. The return value is the number of rows removed, which can
	 * be above one when the same pair was stored twice.
	 */
	public int delete(String packageName, String permission) 
	{
		return database.delete(DATABASE_TABLE, "package_name"
				 + "=?" + " AND "
				 + "permission" + "=?", new String[]{packageName, permission});
	}

	public boolean delete() 
	{
		// The where clause "1" matches every row and still lets SQLite report a count, so the
		// result is true when at least one row was removed.
		return database.delete(DATABASE_TABLE, "1", null) > 0;
	}

	public boolean delete(Long policyId) 
	{
		// The id is bound as text, so 7 becomes "7", while a null id becomes "null" and matches no
		// integer _id.
		return database.delete(DATABASE_TABLE, BaseColumns._ID + "=?", new String[]{policyId + ""}) > 0;
	}

	public PermissionsPolicy get(Long policyId) 
	{
		Cursor cursor = null;
		try
		{
			cursor = database.query(DATABASE_TABLE, null, BaseColumns._ID + "=?", new String[]{policyId + ""}, null, null, null);
			// Because _id is the primary key, at most one row matches, and a miss returns null.
			if(cursor.moveToFirst())
				return fetchPolicy(cursor);
			else
				return null;
		}
		finally
		{
			if(cursor != null) 
			cursor.close();
		}
	}

	public List<PermissionsPolicy> get(String packageName) 
	{
		List<PermissionsPolicy> permissionsPolicyList = new ArrayList<PermissionsPolicy>();
		Cursor cursor = null;
		try
		{
			// There is no ORDER BY, so the list follows whatever order SQLite returns, and an
			// unknown package gives an empty list rather than null.
			cursor = database.query(DATABASE_TABLE, null, "package_name" + "=?", new String[]{packageName}, null, null, null);
			if(cursor != null)
			{
				while(cursor.moveToNext())
					permissionsPolicyList.add(fetchPolicy(cursor));
			}
		}
		finally
		{
			if(cursor != null) 
			cursor.close();
		}
		return permissionsPolicyList;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
	{
		return database.query(DATABASE_TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public boolean update(Long policyId, PermissionsPolicy updatedPolicy) 
	{
		ContentValues values = updatedPolicy.toContentValues();
		// Returns true only if a row with that id existed, and the columns that get overwritten
		// are exactly the keys that toContentValues() puts.
		return database.update(DATABASE_TABLE, values, BaseColumns._ID + "=?", new String[]{policyId + ""}) > 0;
	}
}
