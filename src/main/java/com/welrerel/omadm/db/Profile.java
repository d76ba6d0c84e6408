package com.welrerel.omadm.db;

import android.content.ContentValues;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * One OMA-DM server profile, a row of profiles (ProfileDB). Serializable so it can travel in an
 * Intent to the session. toString masks the passwords.
 */
public class Profile implements Serializable
{
	public Long id;
	public String name;
	public String client_username;
	public String client_password;
	public String server_username;
	public String server_password;
	public String server_address;

	public Profile(){}

	public Profile(ContentValues contentValues)
	{
		this.id = contentValues.getAsLong(Columns._ID);
		this.name = contentValues.getAsString(Columns.NAME);
		this.client_username = contentValues.getAsString(Columns.CLIENT_USERNAME);
		this.client_password = contentValues.getAsString(Columns.CLIENT_PASSWORD);
		this.server_username = contentValues.getAsString(Columns.SERVER_USERNAME);
		this.server_password = contentValues.getAsString(Columns.SERVER_PASSWORD);
		this.server_address = contentValues.getAsString(Columns.SERVER_ADDRESS);
	}

	public interface Columns
	{
		public static final String _ID = BaseColumns._ID;
		public static final String NAME = "profile_name";
		public static final String CLIENT_USERNAME = "client_username";
		public static final String CLIENT_PASSWORD = "client_password";
		public static final String SERVER_USERNAME = "server_username";
		public static final String SERVER_PASSWORD = "server_password";
		public static final String SERVER_ADDRESS = "server_address";
	}

	public boolean equals(Object object)
	{
		if(object instanceof Profile)
			return this.toString().equals(object.toString())
					&& TextUtils.equals(client_password, ((Profile) object).client_password)
					&& TextUtils.equals(server_password, ((Profile) object).server_password);
		return false;
	}

	public int hashCode()
	{
		return this.toString().hashCode();
	}

	public ContentValues toContentValues()
	{
		ContentValues contentValues = new ContentValues();
		// A null id is written as NULL, which lets SQLite assign the next row id on insert.
		contentValues.put(Columns._ID, id);
		contentValues.put(Columns.NAME, name);
		contentValues.put(Columns.CLIENT_USERNAME, client_username);
		contentValues.put(Columns.CLIENT_PASSWORD, client_password);
		contentValues.put(Columns.SERVER_USERNAME, server_username);
		contentValues.put(Columns.SERVER_PASSWORD, server_password);
		contentValues.put(Columns.SERVER_ADDRESS, server_address);
		return contentValues;
	}

	public String toString()
	{
		return getClass().getSimpleName() + " {"
				+ Columns._ID + "=" + id
				+ ", " + Columns.NAME + "=" + name
				+ ", " + Columns.CLIENT_USERNAME + "=" + client_username
				+ ", " + Columns.CLIENT_PASSWORD + "=***"
				+ ", " + Columns.SERVER_USERNAME + "=" + server_username
				+ ", " + Columns.SERVER_PASSWORD + "=***"
				+ ", " + Columns.SERVER_ADDRESS + "=" + server_address
				+ " }";
	}
}
