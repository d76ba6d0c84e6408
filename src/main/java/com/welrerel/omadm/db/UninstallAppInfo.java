/*
 * Describes one app-uninstall record, holding a row id, a notification id and a package name. It
 * converts to and from ContentValues keyed by the Columns names. Equality and hash codes both come
 * from toString(), so instances match when all three fields print the same.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.provider.BaseColumns;

import java.io.Serializable;

public class UninstallAppInfo implements Serializable
{
	/**
	 * Because this value is fixed, serialized instances stay readable as long as the fields do not
	 * change.
	 */
	private static final long serialVersionUID = -3110314875759480106L;
	public Long _id;
	public Integer notification_id;
	public String packageName;

	public UninstallAppInfo(){}
	
	public UninstallAppInfo(ContentValues contentValues)
	{
		// getAsLong and getAsInteger return null for missing or unconvertible keys, so every field
		// may be null.
		this._id = contentValues.getAsLong(Columns._ID);
		this.notification_id = contentValues.getAsInteger(Columns.NOTIFICATION_ID);
		this.packageName = contentValues.getAsString(Columns.PACKAGE_NAME);
	}
	public interface Columns
	{
		public static final String _ID = BaseColumns._ID;
		public static final String NOTIFICATION_ID = "notification_id";
		public static final String PACKAGE_NAME = "package_name";

	}
	
	public boolean equals(Object object)
	{
		if(object instanceof UninstallAppInfo)
			return this.toString().equals(object.toString());
		return false;
	}
	public int hashCode()
	{
		return this.toString().hashCode();
	}
	public ContentValues toContentValues() 
	{
		ContentValues contentValues = new ContentValues();
		// A null _id is stored as SQL NULL, which lets an INTEGER PRIMARY KEY column assign its
		// own id on insert.
		contentValues.put(Columns._ID, _id);
		contentValues.put(Columns.NOTIFICATION_ID, notification_id);
		contentValues.put(Columns.PACKAGE_NAME, packageName);
		return contentValues;
	}
	/**
	 * For example, this produces "UninstallAppInfo {_id=1, notification_id=5,
	 * package_name=com.example.app }".
	 */
	public String toString()
	{
		String className = getClass().getSimpleName() + " {";
		String id = Columns._ID + "=" + _id;
		String notificationId = ", " + Columns.NOTIFICATION_ID + "=" + notification_id;
		String p_name = ", " + Columns.PACKAGE_NAME + "=" + packageName;
		String terminal = " }";
		return className + id + notificationId + p_name + terminal;
	}
}
