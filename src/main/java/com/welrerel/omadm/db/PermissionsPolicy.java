/*
 * Holds one permission policy row: a package name, a permission string and an int policy that is
 * meant to be DEFAULT, AUTO_GRANT or AUTO_DENY. It converts to and from ContentValues under the
 * same column names and uses its toString text for equals and hashCode.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;

import java.io.Serializable;

public class PermissionsPolicy implements Serializable {
	public static final int DEFAULT = 0; // leaves the permission at its default
	public static final int AUTO_GRANT = 1;
	public static final int AUTO_DENY = 2;
	
	public static interface Columns {
		public static final String _ID = "_id";
		public static final String PACKAGE_NAME = "package_name";
		public static final String PERMISSION = "permission";
		public static final String POLICY = "policy"; 
	}

	public Long _id; // The ID in the table
	public String package_name;
	public String permission;
	/**
	 * Primitive int, so a new object starts at 0, which is DEFAULT.
	 */
	public int policy;
	
	public PermissionsPolicy() {
	}

	public PermissionsPolicy(ContentValues c) {
		this._id = c.getAsLong(Columns._ID);
		this.package_name = c.getAsString(Columns.PACKAGE_NAME);
		this.permission = c.getAsString(Columns.PERMISSION);
		// The values must hold a parsable policy; when it is missing or unparsable getAsInteger
		// gives null, and unboxing that into the int field throws NullPointerException.
		this.policy = c.getAsInteger(Columns.POLICY);
	}

	@Override
	public boolean equals(Object another) {
		if (another instanceof PermissionsPolicy) {
			return this.toString().equals(another.toString());	
		}
		return false;
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public ContentValues toContentValues() {
		ContentValues c = new ContentValues();
		c.put(Columns._ID, this._id);
		c.put(Columns.PACKAGE_NAME, this.package_name);
		c.put(Columns.PERMISSION, this.permission);
		c.put(Columns.POLICY, this.policy);
		return c;
	}

	@Override
	public String toString() {
		String r = this.getClass().getSimpleName() + " {";
		r += Columns._ID + "=" + _id;
		r += ", " + Columns.PACKAGE_NAME   + "=" + package_name;
		r += ", " + Columns.PERMISSION   + "=" + permission;
		r += ", " + Columns.POLICY + "=" + policy;
		r += " }";
		return r;	
	}
}
