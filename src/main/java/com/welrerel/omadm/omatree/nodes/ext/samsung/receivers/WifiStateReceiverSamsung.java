/*
 * Applies stored Wi-Fi configurations through the Knox Wi-Fi policy when a broadcast arrives while
 * Wi-Fi is enabled or the Wi-Fi service is unavailable. onReceive first switches this receiver
 * component off on non-Samsung devices, then requires an active network. It then reads every row
 * of WifiConfigDBSamsung into a WifiAdminProfile and hands it to the WifiPolicyController obtained
 * from SamsungPolicyManager. Once the cursor is exhausted, the database is destroyed and then
 * closed. If the Knox classes cannot be loaded at runtime, the receiver disables its own component
 * instead.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.android.easyapi.device.functions.SamsungPolicyManager;
import com.android.easyapi.device.functions.WifiPolicyController;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.db.WifiConfigDBSamsung;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;

public class WifiStateReceiverSamsung extends BroadcastReceiver {
	
	private static final String TAG = WifiStateReceiverSamsung.class
			.getSimpleName();

	/**
	 * Single lazily created instance returned by getInstance; it carries no state apart from being
	 * the same object on every call.
	 */
	private static WifiStateReceiverSamsung INSTANCE = null;

	public WifiStateReceiverSamsung() {
		super();
	}

	/**
	 * Synchronized so two threads calling at once cannot both see null and each create an
	 * instance.
	 */
	public static synchronized WifiStateReceiverSamsung getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new WifiStateReceiverSamsung();
		}
		return INSTANCE;

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager m = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		// Work proceeds only when no WifiManager is returned or Wi-Fi reports WIFI_STATE_ENABLED;
		// in any other state, such as enabling or disabled, onReceive does nothing.
		if (m == null || m.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			// this receiver is only meant for Samsung devices; disable it elsewhere
			if (!Build.MANUFACTURER.toLowerCase().contains("samsung")) {
				LogUtils.info(
								"Suicide Note: ",
								"Goodbye, cruel world.... My only regret is being born a samsung receiver. u_u",
								context);
				LogUtils.info("Suicide Note: ", "/t *BANG* x_x", context);
				// Disabling with DONT_KILL_APP stops later broadcasts from reaching this receiver
				// without killing the app process; the return skips all further work for this
				// broadcast.
				context.getPackageManager().setComponentEnabledSetting(
						new ComponentName(context,
								WifiStateReceiverSamsung.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
				return;
			}
			LogUtils.info(TAG, "Hello I have been awakened", context);

			try {
				ConnectivityManager connMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
				// Any non-null active network lets the import run, and its type is not checked;
				// with no active network the method returns before the database is opened.
				if (activeInfo != null) {
					LogUtils.info(TAG, "We are on wifi", context);
				} else {
					return;
				}

				try {
					Cursor cursor;
					// One profile object is reused for every row; each field set below is
					// reassigned on every row before setWifiProfile is called.
					WifiAdminProfile profile = new WifiAdminProfile();
					WifiPolicyController wifiPolicy = SamsungPolicyManager
							.getInstance(context).getWifiPolicy();
						WifiConfigDBSamsung db = WifiConfigDBSamsung.open(context);
						LogUtils.debug(TAG, "Database opened", context);
						cursor = db.getAllConfigs();
						try {
						// Logged at the top of each loop pass: the first pass logs this initial
						// text, and later passes log the text set after a row was applied.
						String data = "DATA GOTTEN chou hel gramammar";
						// The loop ends only when moveToNext reports no more rows; that exit is
						// the single break, and it also releases the cursor and the database.
						while (true) {
							LogUtils.debug(TAG, data, context);
							if (cursor.moveToNext()) {
								LogUtils.debug(
										TAG,
										"LOOPED"
												+ cursor.getString(cursor
														.getColumnIndex("ssid")),
										context);
								LogUtils.debug(TAG, "cursor" + cursor.toString(),
										context);

								for (int j = 0; j < cursor.getColumnNames().length; j++)
									LogUtils.debug(TAG, "column: "
											+ cursor.getColumnName(j), context);

								profile.ssid = cursor.getString(cursor
										.getColumnIndex("ssid"));
								LogUtils.debug(TAG, "got ssid", context);
								profile.security = cursor.getString(cursor
										.getColumnIndex("security"));
								LogUtils.debug(TAG, "got security", context);
								profile.wepKeyId = cursor.getInt(cursor
										.getColumnIndex("wepkey_id"));
								LogUtils.debug(TAG, "got wepkey", context);
								profile.wepKey1 = cursor.getString(cursor
										.getColumnIndex("wepkey1"));
								LogUtils.debug(TAG, "got wepkeything", context);
								profile.userIdentity = cursor.getString(cursor
										.getColumnIndex("user_identity"));
								profile.psk = cursor.getString(cursor
										.getColumnIndex("psk"));
								profile.clientCertification = cursor
										.getString(cursor
												.getColumnIndex("client_certificate"));
								profile.caCertificate = cursor.getString(cursor
										.getColumnIndex("ca_certificate"));
								LogUtils.debug(TAG,
										"HERE IS THE CURRENT ADMINPROFILE WE ARE ABOUT TO ADD: ",
										context);
								LogUtils.debug(TAG, "ssid: " + profile.ssid
										+ ", security: " + profile.security,
										context);

								wifiPolicy.setWifiProfile(profile);
								data = "Found new row";
							} else {
								LogUtils.debug(TAG,
										"Database destruction imminent",
										context);
								cursor.close();
								// destroy() runs only after every row has been passed to
								// setWifiProfile and before close(), so the store is destroyed
								// only after a complete pass over it.
								db.destroy();
								LogUtils.debug(TAG, "Database rekt", context);
								db.close();
								LogUtils.debug(TAG, "Database closed", context);
								break;

							}
						}
			
						} catch (RuntimeException e) {
							// On a RuntimeException the cursor and database are closed without
							// destroy(), and the exception is rethrown to the outer catch, which
							// only logs its cause and message.
							cursor.close();
							db.close();
							throw e;
						}
				} catch (NoClassDefFoundError e1) {

					// Reached when Knox or helper classes are missing at runtime; the receiver
					// then disables its own component the same way as on non-Samsung devices, so
					// it is not woken again.
					LogUtils.info(
									"Suicide Note: ",
									"Goodbye, cruel world.... My only regret is being born a samsung receiver. u_u",
									context);

					LogUtils.info("Suicide Note: ", "/t *BANG* x_x", context);
					context.getPackageManager()
							.setComponentEnabledSetting(
									new ComponentName(context,
											WifiStateReceiverSamsung.class),
									PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
									PackageManager.DONT_KILL_APP);
				}

			} catch (Exception e) {
				// Any other Exception, including one rethrown from the loop, is only logged; the
				// broadcast is otherwise ignored.
				LogUtils.info("Exception", "Cause: " + e.getCause()
						+ ", Message: " + e.getMessage(), context);
			}
		}

	}
}
