package com.welrerel.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.License;
import com.samsung.android.knox.license.EnterpriseLicenseManager;

public class LicenseControl extends License {

	private EnterpriseLicenseManager mLicenseMgr;
	private Context context;
	private Object lock;
	public static final String TAG = "LicenseControl";

	protected LicenseControl(Context context) {
		this.context = context;
		mLicenseMgr = EnterpriseLicenseManager.getInstance(context);
	}

	public static boolean isElmSupported(String sdkVersion) {
		LogUtils.e("LicenseRica", "LicenseControl, is elm supported? " + true + sdkVersion);
		boolean result = true;
		if (sdkVersion.equals("ENTERPRISE_SDK_VERSION_2")) {
			result = false;
		} else if (sdkVersion.startsWith("ENTERPRISE_SDK_VERSION_2_")) {
			result = false;
		} else if (sdkVersion.equals("ENTERPRISE_SDK_VERSION_3")) {
			result = false;
		} else if (sdkVersion.equals("")) {
			result = false;
		}
		LogUtils.e("LicenseRica", "Elm is: " + result);
		return result;
	}

	@Override
	public boolean activateLicense(String licenseKey) {
		lock = new Object();
		synchronized (lock) {
			IntentFilter filter = new IntentFilter("com.samsung.android.knox.intent.action.LICENSE_STATUS");
			BroadcastReceiver receiver = new LicenseStatusReceiver();
			context.registerReceiver(receiver, filter);
			mLicenseMgr.activateLicense(licenseKey);
			try {
				lock.wait(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	class LicenseStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (lock) {
				Bundle extras = intent.getExtras();
				String status = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
				int errorCode = extras.getInt("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE");
				final int ELM_ACTIVATION_CODE = 200;
				ActivationPreferences pref = new ActivationPreferences(context);
				LogUtils.log(TAG, "ELM Status: " + status + ", Error Code: " + errorCode, context);
				if (errorCode > 0)
					pref.setSamsungLicenseStatus(errorCode);
				else
					pref.setSamsungLicenseStatus(ELM_ACTIVATION_CODE);
				lock.notify();
				context.unregisterReceiver(this);
			}
		}
	}

}
