package com.android.easyapi.security.functions;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.device.functions.PasswordPolicy;
import com.android.easyapi.utils.LogUtils;

import java.io.File;

/**
 * Full and partial wipes: the factory reset goes through the device admin, the partial wipes
 * delete the external storage files, the contacts or the calendar events.
 */
public class DataWiper implements PasswordPolicy {

	private static final String TAG = "DataWiper";

	private final Context context;
	private final DevicePolicyManager dpm;

	public DataWiper(Context context, DeviceAdminController admin) {
		this.context = context;
		this.dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/**
	 * @param externalStorage also wipe the external storage
	 * @param resetProtection also wipe the factory reset protection data
	 * @param reason the reason shown to the user
	 */
	public void factoryReset(boolean externalStorage, boolean resetProtection, String reason) {
		int flags = (externalStorage ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0)
				| (resetProtection ? DevicePolicyManager.WIPE_RESET_PROTECTION_DATA : 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			dpm.wipeData(flags, reason);
		else
			dpm.wipeData(flags);
	}

	/** Deletes every file of the external storage; false when one could not be deleted. */
	public boolean wipeExternalStorage() {
		File[] files = Environment.getExternalStorageDirectory().listFiles();
		boolean deleted = files != null;
		if (files != null) {
			for (File file : files)
				deleted &= delete(file);
		}
		return deleted;
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		boolean deleted = true;
		if (children != null) {
			for (File child : children)
				deleted &= delete(child);
		}
		return file.delete() && deleted;
	}

	public boolean wipeContacts() {
		return wipe(ContactsContract.RawContacts.CONTENT_URI);
	}

	public boolean wipeCalendar() {
		return wipe(CalendarContract.Events.CONTENT_URI);
	}

	private boolean wipe(android.net.Uri uri) {
		try {
			ContentResolver resolver = context.getContentResolver();
			LogUtils.info(TAG, "Deleted " + resolver.delete(uri, null, null) + " rows of " + uri, context);
			return true;
		} catch (Exception e) {
			LogUtils.error(TAG, "Cannot wipe " + uri, e);
			return false;
		}
	}
}
