/*
 * Holds one session record, made of a row id and a last-connection value stored as a Long. It
 * converts to and from ContentValues using the Columns names, which SessionInfoDB also uses for
 * its schema. Equality and hash codes are both computed from toString(), so two instances are
 * equal when both fields print the same.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.android.easyapi.utils.LogUtils;

import java.io.Serializable;

public class SessionInfo implements Serializable
{
	public Long _id;
	public Long last_connection_date;

	public SessionInfo(){}
	
	public SessionInfo(ContentValues contentValues)
	{
		// ContentValues.getAsLong returns null for a missing or unconvertible key, so either field
		// can end up null.
		this._id = contentValues.getAsLong(Columns._ID);
		this.last_connection_date = contentValues.getAsLong(Columns.LAST_CONNECTION_DATE);
		
		LogUtils.log("my_test", "iNSERTED DATE: "+last_connection_date);
		
	}
	public interface Columns
	{
		public static final String _ID = BaseColumns._ID;
		public static final String LAST_CONNECTION_DATE = "last_connection_date";
	}
	
	public boolean equals(Object object)
	{
		if(object instanceof SessionInfo)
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
		// A null _id is put as SQL NULL, and on insert SQLite then assigns a fresh id to the
		// INTEGER PRIMARY KEY.
		contentValues.put(Columns._ID, _id);
		contentValues.put(Columns.LAST_CONNECTION_DATE, last_connection_date);
		return contentValues;
	}
	/**
	 * With _id 3 and last_connection_date 1500, this produces "SessionInfo {_id=3,
	 * last_connection_date=1500 }".
	 */
	public String toString()
	{
		String className = getClass().getSimpleName() + " {";
		String id = Columns._ID + "=" + _id;
		String lastConnection = ", " + Columns.LAST_CONNECTION_DATE + "=" + last_connection_date;
		String terminal = " }";
		return className + id + lastConnection + terminal;
	}
}
