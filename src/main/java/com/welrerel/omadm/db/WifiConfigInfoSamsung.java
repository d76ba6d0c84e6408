/*
 * Holds one Wi-Fi network configuration: SSID, security type, WEP key index and first WEP key,
 * pre-shared key, user identity, and client and CA certificate values. It maps to and from
 * ContentValues using the Columns keys, which are the same names WifiConfigDBSamsung uses for its
 * table. Equality and hash codes are both computed from toString(), so every field takes part in
 * comparison.
 */
package com.welrerel.omadm.db;

import android.content.ContentValues;

import java.io.Serializable;

public class WifiConfigInfoSamsung implements Serializable
{

	/**
	 * Because this value is fixed, serialized instances stay readable while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = -3110314875759480106L;
	public String ssid;
	public String security;
	/**
	 * Because this is a primitive int, it defaults to 0 and is always written, even when no WEP
	 * key is used.
	 */
	public int wepkey_id; 
	public String user_identity;
	public String preSharedKey;
	public String wepkey1;
	public String client_certificate;
	public String ca_certificate;

	public WifiConfigInfoSamsung(){}
	
	public WifiConfigInfoSamsung(ContentValues contentValues)
	{
		this.ssid = contentValues.getAsString(Columns.SSID);
		this.security = contentValues.getAsString(Columns.SECURITY);
		// getAsInteger returns an Integer, so unboxing it into wepkey_id throws
		// NullPointerException if the key is missing, null or unconvertible.
		this.wepkey_id = contentValues.getAsInteger(Columns.WEPKEY_ID);
		this.wepkey1 = contentValues.getAsString(Columns.WEPKEY1);
		this.preSharedKey = contentValues.getAsString(Columns.PSK);
		this.user_identity = contentValues.getAsString(Columns.USER_IDENTITY);
		this.client_certificate = contentValues.getAsString(Columns.CLIENT_CERTIFICATION);
		this.ca_certificate = contentValues.getAsString(Columns.CA_CERTIFICATION);
	}
	public interface Columns
	{
		public static final String SSID = "ssid";
		public static final String SECURITY = "security";
		public static final String WEPKEY_ID = "wepkey_id";
		public static final String WEPKEY1 = "wepkey1";
		public static final String USER_IDENTITY = "user_identity";
		
		/**
		 * The Java field is named preSharedKey, but its column key is "psk".
		 */
		public static final String PSK = "psk";
		public static final String CLIENT_CERTIFICATION ="client_certificate";
		public static final String CA_CERTIFICATION ="ca_certificate";

	}
	
	public boolean equals(Object object)
	{
		if(object instanceof WifiConfigInfoSamsung)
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
		contentValues.put(Columns.SSID, ssid);
		contentValues.put(Columns.SECURITY, security);
		contentValues.put(Columns.WEPKEY_ID, wepkey_id);
		contentValues.put(Columns.WEPKEY1, wepkey1);
		contentValues.put(Columns.PSK, preSharedKey);
		contentValues.put(Columns.USER_IDENTITY, user_identity);
		contentValues.put(Columns.CLIENT_CERTIFICATION, client_certificate);
		contentValues.put(Columns.CA_CERTIFICATION, ca_certificate);
		
		return contentValues;
	}
	public String toString()
	{
		// Each part starts with ", ", so the text reads like "WifiConfigInfoSamsung {, ssid=Home,
		// security=WPA, wepkey_id=0, ... }". equals and hashCode depend on this exact format.
		String className = getClass().getSimpleName() + " {";
		String ss_id = ", " + Columns.SSID + "=" + ssid;
		String sec_type = ", " + Columns.SECURITY+ "=" + security;
		String wkey_id = ", " + Columns.WEPKEY_ID+ "=" + wepkey_id;
		String wkey1 = ", " + Columns.WEPKEY1+ "=" + wepkey1;
		String psk = ", " + Columns.PSK+ "=" + preSharedKey;
		String c_id = ", " + Columns.USER_IDENTITY+ "=" + user_identity;
		String c_client_certi = ", " + Columns.CLIENT_CERTIFICATION+ "=" + client_certificate;
		String c_ca_certi = ", " + Columns.CA_CERTIFICATION+ "=" + ca_certificate;
		
		
		String terminal = " }";
		return className  + ss_id + sec_type + wkey_id + wkey1 + psk + c_id + c_client_certi + c_ca_certi +  terminal;
	}
}
