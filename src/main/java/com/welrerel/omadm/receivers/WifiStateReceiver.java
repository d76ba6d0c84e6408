/*
 * Copies Wi-Fi network definitions stored in ConfigDatabase into the system Wi-Fi settings once
 * the device is on Wi-Fi. On each broadcast it checks the Wi-Fi state and the active network, then
 * builds one WifiConfiguration per stored row. That includes the enterprise EAP method, identity,
 * password, CA certificate and client key when present. It adds and enables each network and then
 * clears the stored rows. On devices reported as Samsung the receiver disables its own component,
 * so later broadcasts are no longer delivered to it.
 */
package com.welrerel.omadm.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.android.easyapi.database.ConfigDatabase;
import com.android.easyapi.utils.ByteUtils;
import com.android.easyapi.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

public class WifiStateReceiver extends BroadcastReceiver {
	private static final String TAG = WifiStateReceiver.class.getSimpleName();

	/**
	 * Lazily created shared instance, synchronized so concurrent first calls get the same object.
	 */
	private static WifiStateReceiver INSTANCE = null;

	public static synchronized WifiStateReceiver getInstance() {
		if (INSTANCE == null)
			INSTANCE = new WifiStateReceiver();
		return INSTANCE;
	}

	
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)	@Override
	public void onReceive(
			Context context, 
			Intent intent) {
		WifiManager manager = (WifiManager) 
				context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// When no WifiManager can be obtained the state check is skipped and processing goes on.
		if (manager != null ? (manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) 
				: true) {
			String modelName = android.os.Build.MODEL;
			if (modelName.toLowerCase().contains("samsung") 
					|| (android.os.Build.MANUFACTURER.equals("samsung"))) {

				LogUtils.info("Name","Model name is"+modelName.toLowerCase(), context);
				LogUtils.info("Suicide Note: ","Goodbye, cruel world.... My only regret is not being born a samsung receiver. u_u", context);
				LogUtils.info("Suicide Note: ","/t *BANG* x_x", context);
				// DONT_KILL_APP keeps the process running, and this invocation still continues
				// with the steps below.
				context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, WifiStateReceiver.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			}
			
			LogUtils.info(TAG, "Intent action: " + intent.getAction(), context);
			ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connMan.getActiveNetworkInfo();
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			// Only an active Wi-Fi network passes; mobile data or no network leaves the stored
			// rows in place for a later broadcast.
			if((netInfo != null)	// Check if there is a network
					&& (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) 
			{
				WifiConfiguration wc = new WifiConfiguration();
				ConfigDatabase cfgDB = ConfigDatabase.open(context);
				try {
				LogUtils.verbose(TAG, "Database opened", context);
				Cursor cursor = cfgDB.fetchAll();		// Fetch all entries from config db.
				LogUtils.verbose(TAG, "DATA GOTTEN", context);
				try {
				while(cursor.moveToNext()) {
					// Each row gets a fresh WifiConfiguration; the one created before the loop is
					// replaced on the first row.
					wc = new WifiConfiguration();
					LogUtils.verbose(TAG, "LOOPED " + cursor.getString(cursor.getColumnIndex("ssid")), context);
					wc.SSID = cursor.getString(cursor.getColumnIndex("ssid"));
					LogUtils.verbose(TAG, "ssid: " + wc.SSID, context);
					
					// Set the allowed auth and key algorithms
					wc.allowedAuthAlgorithms.set(cursor.getInt(cursor.getColumnIndex("allowed_auth_algorithm")));
					LogUtils.verbose(TAG, "allowedAuthAlgos: " + wc.allowedAuthAlgorithms, context);
					wc.allowedKeyManagement.set(cursor.getInt(cursor.getColumnIndex("allowed_key_management")));
					LogUtils.verbose(TAG, "allowedKeyManagement: " + wc.allowedKeyManagement, context);
					
					wc.preSharedKey = cursor.getString(cursor.getColumnIndex("pre_shared_key"));
					// Secrets are logged only as "null" or "****".
					LogUtils.verbose(TAG, "PSK: " + (wc.preSharedKey == null ? "null" : "****"), context);
					wc.wepTxKeyIndex = cursor.getInt(cursor.getColumnIndex("wep_tx_key_index"));
					LogUtils.verbose(TAG, "weptxkeyindex: " + wc.wepTxKeyIndex, context);
					wc.wepKeys[0] = cursor.getString(cursor.getColumnIndex("wep_key_1"));
					LogUtils.verbose(TAG, "wepKey1: " + (wc.wepKeys[0] == null ? "null" : "****"), context);

					// Set the EAP Method
					if (cursor.getInt(cursor.getColumnIndex("enterprise_config_eap_method")) != -1) {
						wc.enterpriseConfig.setEapMethod(cursor.getInt(cursor.getColumnIndex("enterprise_config_eap_method")));
					}
					LogUtils.verbose(TAG, "EAPMethod: " + wc.enterpriseConfig.getEapMethod(), context);
					
					// Set the Identity and Password
					if (!cursor.getString(cursor.getColumnIndex("enterprise_config_identity")).equals("")) {
						wc.enterpriseConfig.setIdentity(cursor.getString(cursor.getColumnIndex("enterprise_config_identity")));
					}
					LogUtils.verbose(TAG, "Identity: " + wc.enterpriseConfig.getIdentity(), context);
					if (!cursor.getString(cursor.getColumnIndex("enterprise_config_password")).equals("")) {
						wc.enterpriseConfig.setPassword(cursor.getString(cursor.getColumnIndex("enterprise_config_password")));
					}
					LogUtils.verbose(TAG, "enterprise password: " + (wc.enterpriseConfig.getPassword() == null ? "null" : "****"), context);
					
					// Set the Client certificate and private key
					if (!cursor.getString(cursor.getColumnIndex("enterprise_config_client_certificate")).equals("")) {
						try {
							// Get the certificate Strings from the Database
							String sCACertificate = cursor.getString(cursor.getColumnIndex("enterprise_configca_certificate"));
							String sPrivateKey = cursor.getString(cursor.getColumnIndex("enterprise_config_private_key"));
							String sPrivKeyAlgo = cursor.getString(cursor.getColumnIndex("enterprise_config_private_key_algorithm"));
							String sClientCert = cursor.getString(cursor.getColumnIndex("enterprise_config_client_certificate"));
							
							// Get the Certificate Factory
							CertificateFactory cf = CertificateFactory.getInstance("X.509");
							X509Certificate clientCertificate = null;
							
							
							if (sCACertificate.length() != 0) {
								// Reconstruct the CA certificate
								X509Certificate certResult = null;
								// Certificates and the key are stored as strings that
								// ByteUtils.toBytes turns back into bytes before parsing.
								InputStream in = new ByteArrayInputStream(ByteUtils.toBytes(sCACertificate));
								certResult = (X509Certificate) cf.generateCertificate(in);
								
								wc.enterpriseConfig.setCaCertificate(certResult);
							}
							
							
							// The client key entry needs both key and certificate; the algorithm
							// name stored with the row selects the KeyFactory.
							if (sPrivateKey.length() != 0 && sClientCert.length() != 0) {
								clientCertificate = (X509Certificate)
										cf.generateCertificate(new ByteArrayInputStream(ByteUtils.toBytes(sClientCert)));
								
								// Create the Private Key and set in the configuration
								KeyFactory keyFactory = KeyFactory.getInstance(sPrivKeyAlgo);
								PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(ByteUtils.toBytes(sPrivateKey));
								PrivateKey extractedPrivateKey =
										keyFactory.generatePrivate(keySpec);
								wc.enterpriseConfig.setClientKeyEntry(extractedPrivateKey, clientCertificate);
							}
						} catch (Exception e) {
							// A parse failure is printed and the network is still added, without
							// the certificate or key.
							e.printStackTrace();
						}
					}
					
					/* 
					 * Add wifi configuration to the Android Wifi Settings.
					 */
					int networkId = wifi.addNetwork(wc);
					// addNetwork returns -1 on failure; such a row is neither enabled nor saved.
					if (networkId != -1) {
						wc.networkId = networkId;
					
						// Passing false enables this network without disabling the others.
						wifi.enableNetwork(wc.networkId, false);
						wifi.saveConfiguration();
					}
				}
				} finally {
					cursor.close();
				}
				LogUtils.verbose(TAG, "Database destruction imminent", context);
				// Rows are cleared only after the loop completes. An exception in the loop skips
				// this and leaves the rows for the next broadcast, while the database is still
				// closed below.
				cfgDB.clear();		// Clear the stored entries
				LogUtils.verbose(TAG, "Database rekt", context);
				} finally {
				cfgDB.close();		// Close db
				LogUtils.verbose(TAG, "Database closed", context);
				}
			}
		}
	}	
}
