/*
 * Stores one bootstrap APN entry and its hipri address in an app-private file using Java
 * serialization, and reads it back. save() replaces any existing file and writes the object.
 * load() returns the stored object, or null when the file is missing or cannot be read; each
 * outcome is logged. equals compares both fields, treating two nulls as equal.
 */
package com.welrerel.omadm.smsparsers;

import android.content.Context;

import com.android.easyapi.device.functions.APN;
import com.android.easyapi.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class BootStrapApn implements Serializable {
	public static final String TAG = BootStrapApn.class.getSimpleName();
	public APN.ApnEntry apn;
	public String hipri_address;

	private static final String FILEPATH = "bootstrap";
	private static final String FILENAME = "apn.serialized";
	/**
	 * Must stay fixed: a different value makes readObject throw on files written earlier, so load
	 * returns null.
	 */
	private static final long serialVersionUID = 7020693347857646254L;

	private static File getFile(Context context) {
		File dir = context.getDir(FILEPATH, Context.MODE_PRIVATE);
		return new File(dir.getAbsolutePath() + File.separator
				+ BootStrapApn.FILENAME);
	}

	public static BootStrapApn load(Context context) {
		BootStrapApn res = null;
		File file = BootStrapApn.getFile(context);
		boolean exists = file.exists();
		if (exists) {
			try {
				InputStream buffer = new BufferedInputStream(
						new FileInputStream(file));
				ObjectInput input;
				try {
					// If the header read fails, the buffered stream is closed here because input
					// was never assigned and the finally below cannot close it.
					input = new ObjectInputStream(buffer);
				} catch (Exception e) {
					buffer.close();
					throw e;
				}

				try {
					// A file holding another type throws ClassCastException, which is caught below
					// so load returns null.
					res = (BootStrapApn) input.readObject();
					LogUtils.logDebug(TAG, "===loaded bootstrap===", context);
					LogUtils.logDebug(TAG, String.valueOf(res), context);
					LogUtils.logDebug(TAG, "======================", context);
				} finally {
					input.close();
				}

				return res;
			} catch (Exception ex) {
				LogUtils.logException(ex);
			}
		}

		LogUtils.logDebug(TAG, "loaded bootstrap: null", context);

		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BootStrapApn))
			return false;

		BootStrapApn apn = (BootStrapApn) o;
		// Each field is equal if both sides are null or equals() holds, so a null hipri_address
		// matches only null.
		boolean hipri = this.hipri_address == null ? apn.hipri_address == null
				: this.hipri_address.equals(apn.hipri_address);
		boolean settings = this.apn == null ? apn.apn == null : this.apn
				.equals(apn.apn);

		return hipri && settings;
	}

	public boolean save(Context context) {
		try {
			File file = getFile(context);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();

			OutputStream buffer = new BufferedOutputStream(
					new FileOutputStream(file), 16384);
			ObjectOutput output = new ObjectOutputStream(buffer);

			try {
				output.writeObject(this);
				LogUtils.logDebug(TAG, "===saved bootstrap===", context);
				LogUtils.logDebug(TAG, String.valueOf(this), context);
				LogUtils.logDebug(TAG, "======================", context);
			} finally {
				// Closing flushes the 16384-byte buffer, so the data reaches the file only at this
				// point.
				output.close();
			}

			return true;
		} catch (Exception ex) {
			LogUtils.logException(ex);
		}
		LogUtils.logDebug(TAG, "unable to save", context);

		return false;
	}

	@Override
	public String toString() {
		return "hipri_address: " + hipri_address + "\n" + "settings: " + apn;
	}
}
