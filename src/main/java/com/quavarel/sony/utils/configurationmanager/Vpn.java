package com.quavarel.sony.utils.configurationmanager;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.android.easyapi.utils.LogUtils;
import com.sonymobile.enterprise.Configuration;
import com.sonymobile.enterprise.support.EnterpriseSupport;

/**
 * Adds and removes L2TP/IPsec PSK VPN configurations through the Sony enterprise Configuration.
 */
public class Vpn extends ConfigurationSubFeature  {
	private static final String TAG = "Vpn";	
	private Context context;


	public Vpn(ComponentName admin, Configuration config, Context context) {
		super(admin, config, context);
		this.context = context;
	}

	@Override
	public void setFeature() {
		this.feature = EnterpriseSupport.Feature.ADD_REMOVE_VPN_CONFIGURATION;
	}

	@Override
	public String get(String key, String defaultvalue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Not supported");		
	}

	/**
	 * Gets the names of the currently installed Vpn Configurations.
	 * 
	 * @return a string representation of the installed Vpn configurations divided
	 * by slash
	 */
	@Override
	public String getInstalledList() {
		// Names are joined with "/", so two configurations give e.g. "vpn1/vpn2".
		return TextUtils.join("/", sonyConfiguration.getVpnConfigurationNames());	
	}


	/**
	 * This method adds an L2TP IPSec PSK VPN Account to the Admin.
	 *
	 * @return true if method called successfully<br>
	 *         false if feature NOT supported, a mandatory attribute is missing or adding failed.<br>
	 */
	@Override
	public boolean add() {
		
		LogUtils.trace(TAG, "addVpnAccount() started...", context);
		
		if (!isFeatureSupported()) {
			LogUtils.log(TAG, "adding a VPN account is not supported", context);
			return false;
		} else if (attributes.get("name")==null || attributes.get("serverAddress")==null
				|| attributes.get("ipsecPreSharedKey")==null) {
			LogUtils.log(TAG, "name/serverAddress/l2tpSecret"
					+ "/ipsecIdentifier/ipsecPreSharedKey/ipsecPreSharedKey"
					+ "/dnsSearchDomains/dnsServers/forwardingRoutes/username/password", context);
			return false;
		} 
		
		printAttributes();
		
		// Unlike remove(), adding runs on the calling thread, so the return value reflects whether
		// the call itself succeeded.
		try {
			sonyConfiguration.addVpnConfigurationL2tpIpsecPsk(
					admin,
					attributes.get("name"),
					attributes.get("serverAddress"),
					attributes.get("l2tpSecret"),
					attributes.get("ipsecIdentifier"),
					attributes.get("ipsecPreSharedKey"),
					attributes.get("dnsSearchDomains"),
					attributes.get("dnsServers"),
					attributes.get("forwardingRoutes"),
					attributes.get("username"),
					attributes.get("password"));
			return true;
		} catch(IllegalArgumentException e) {
			LogUtils.log(TAG, "Mandatory parameters are wrong and/or missing: Failed to add VPN account!!", context);
			e.printStackTrace();
			return false;
		}catch (SecurityException e) {
			LogUtils.log(TAG, "Admin isn't allowed to add VPN account or Enterprise server has been deactivated: Failed to add VPN account!!", context);
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			LogUtils.log(TAG, "Exception while adding a VPN Account!!", context);
			e.printStackTrace();
			return false;
		} 
	}

	/**
	 * This method removes the VPN account named by the idObjectToBeDeleted attribute
	 * from the device on a background thread.
	 * 
	 * @return true if the removal was started<br>
	 *         false if feature NOT supported.<br>
	 */
	@Override
	public boolean remove() {
		
		LogUtils.trace(TAG, "removeAccount() started...", context);

		if (!isFeatureSupported()) {
			LogUtils.log(TAG, "removing a VPN account is not supported", context);
			return false;
		}

		printAttributes();

	    LogUtils.log(TAG, "VPN account to be removed is:"+(String)attributes.get("idObjectToBeDeleted"), context);

		// The name is read before the thread starts.
		final String profileName = attributes.get("idObjectToBeDeleted");
		final boolean[] removed = {false};
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					sonyConfiguration.removeVpnConfiguration(admin, profileName);
					removed[0] = true;
				} catch (IllegalArgumentException e) {
					// Admin is null / missing profile name
					LogUtils.log(TAG, "Admin is null / missing profile name: failed to remove VPN Account!!", context);
					e.printStackTrace();
				} catch(SecurityException e) {
					// Admin isn't allowed to remove vpn account or Enterprise service has been deactivated
					LogUtils.log(TAG, "Admin isn't allowed to remove VPN account or Enterprise service has been deactivated: Failed to remove VPN account!!", context);
					e.printStackTrace();
				} catch(Exception e) {
					// Failed to remove VPN account
					LogUtils.log(TAG, "Failed to remove VPN account!!", context);
					e.printStackTrace();
				}
			}
		};			
		Thread thread = new Thread(myRunnable);
		thread.start();
		// waits for the removal, so the caller is told whether the VPN account was removed
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return removed[0];
	}
}
