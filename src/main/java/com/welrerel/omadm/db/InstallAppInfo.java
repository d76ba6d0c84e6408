/*
 * Carries one install-info row between Java code and the SQLite table in both directions: the
 * ContentValues constructor reads a row copied from a cursor, and toContentValues prepares values
 * for insert and update. Equality and hash both come from toString, which prints the class name
 * and all seven fields, so equal objects always share a hash code.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;

import java.io.Serializable;

public class InstallAppInfo implements Serializable {
	
	/**
	 * Declared explicitly, so the serialized form's version does not depend on the computed
	 * default.
	 */
	private static final long serialVersionUID = -3110314875759480106L;

	public static interface Columns {
		public static final String _ID = "_id";
		public static final String FILE_PATH = "file_path";
		public static final String FILE_SIZE = "file_size";
		public static final String FILE_LASTMODIFIED = "file_lastmodified";
		public static final String NOTIFICATION_ID = "notification_id";
		public static final String NOTIFICATION_TAG = "notification_tag";
		public static final String PACKAGE_NAME = "package_name";
		
	}

	public Long _id; // The ID in the table
	public String file_path;
	public Long file_size;
	public Long file_lastmodified;
	public Integer notification_id;
	public String notification_tag;
	public String packageName;

	/**
	 * Leaves every field null; callers set them before add, where every NOT NULL column must have
	 * a value.
	 */
	public InstallAppInfo() {}

	public InstallAppInfo(ContentValues c) {
		this._id = c.getAsLong(Columns._ID);
		this.file_path = c.getAsString(Columns.FILE_PATH);
		// Accepts a Long or its text form, e.g. "2048" gives 2048; a missing key yields null.
		this.file_size = c.getAsLong(Columns.FILE_SIZE);
		this.file_lastmodified = c.getAsLong(Columns.FILE_LASTMODIFIED);
		this.notification_id = c.getAsInteger(Columns.NOTIFICATION_ID);
		this.notification_tag = c.getAsString(Columns.NOTIFICATION_TAG);
		this.packageName = c.getAsString(Columns.PACKAGE_NAME);
	}

	@Override
	public boolean equals(Object another) {
		if (another instanceof InstallAppInfo) {
			return this.toString().equals(another.toString());
		}
		return false;
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public ContentValues toContentValues() {
		ContentValues c = new ContentValues();
		// A null _id is put as null, which lets an insert receive a fresh ID.
		c.put(Columns._ID, this._id);
		c.put(Columns.FILE_PATH, this.file_path);
		c.put(Columns.FILE_SIZE, this.file_size);
		c.put(Columns.FILE_LASTMODIFIED, this.file_lastmodified);
		c.put(Columns.NOTIFICATION_ID, this.notification_id);
		c.put(Columns.NOTIFICATION_TAG, this.notification_tag);
		c.put(Columns.PACKAGE_NAME, this.packageName);
		return c;
	}

	@Override
	public String toString() {
		String r = this.getClass().getSimpleName() + " {";
		r += Columns._ID + "=" + _id;
		r += ", " + Columns.FILE_PATH   + "=" + file_path;
		r += ", " + Columns.FILE_SIZE   + "=" + file_size;
		r += ", " + Columns.FILE_LASTMODIFIED + "=" + file_lastmodified;
		r += ", " + Columns.NOTIFICATION_ID + "=" + notification_id;
		r += ", " + Columns.NOTIFICATION_TAG + "=" + notification_tag;
		r += ", " + Columns.PACKAGE_NAME + "=" + packageName;
		r += " }";
		return r;	
	}
};
