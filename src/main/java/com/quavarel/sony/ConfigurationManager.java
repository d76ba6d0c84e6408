/*
 * Builds a single shared configuration manager for Sony devices and exposes it through
 * getInstance. Construction first checks that the Sony enterprise Configuration class can be
 * loaded, then creates one Configuration and five sub-features (email, application, Exchange, VPN,
 * APN). Each sub-feature receives the same admin, Configuration and context and is registered with
 * addSubFeature. setPathPrefix supplies the inherited prefix for this manager's paths.
 */
package com.quavarel.sony;

import android.content.ComponentName;
import android.content.Context;

import com.android.easyapi.utils.LogUtils;
import com.quavarel.sony.utils.SonyManager;
import com.quavarel.sony.utils.configurationmanager.Apn;
import com.quavarel.sony.utils.configurationmanager.Application;
import com.quavarel.sony.utils.configurationmanager.Email;
import com.quavarel.sony.utils.configurationmanager.Exchange;
import com.quavarel.sony.utils.configurationmanager.Vpn;
import com.sonymobile.enterprise.Configuration;

public class ConfigurationManager extends SonyManager {
	private static ConfigurationManager instance;

	com.quavarel.sony.utils.configurationmanager.Application applicationConfiguration;
	com.quavarel.sony.utils.configurationmanager.Exchange exchangeConfiguration;
	com.quavarel.sony.utils.configurationmanager.Apn apnConfiguration;
	Configuration sonyConfiguration;
	Context context;
	com.quavarel.sony.utils.configurationmanager.Email emailConfiguration;
	com.quavarel.sony.utils.configurationmanager.Vpn vpnConfiguration;
	ComponentName admin;

	private String TAG;

	private ConfigurationManager(Context context, ComponentName admin)
			throws ClassNotFoundException {
		// Set before the try block so the catch block can log under this tag.
		this.TAG = ConfigurationManager.class.getSimpleName();

		try {
			// fails early when the Sony enterprise API is not on the device
			Class.forName("com.sonymobile.enterprise.Configuration");
			this.admin = admin;
			this.context = context;
			// The one Configuration object created here is passed to every sub-feature below.
			this.sonyConfiguration = new Configuration(context);

			emailConfiguration = new com.quavarel.sony.utils.configurationmanager.Email(
					admin, sonyConfiguration, context);
			addSubFeature(emailConfiguration);
			applicationConfiguration = new com.quavarel.sony.utils.configurationmanager.Application(
					admin, sonyConfiguration, context);
			addSubFeature(applicationConfiguration);
			exchangeConfiguration = new com.quavarel.sony.utils.configurationmanager.Exchange(
					admin, sonyConfiguration, context);
			addSubFeature(exchangeConfiguration);
			vpnConfiguration = new com.quavarel.sony.utils.configurationmanager.Vpn(
					admin, sonyConfiguration, context);
			addSubFeature(vpnConfiguration);
			apnConfiguration = new com.quavarel.sony.utils.configurationmanager.Apn(
					admin, sonyConfiguration, context);
			addSubFeature(apnConfiguration);

		} catch (ClassNotFoundException configurationClassNotFound) {
			LogUtils.logError(TAG, "Sony's Configuration class not found!!", context);
			configurationClassNotFound.printStackTrace();
			// Rethrowing leaves the singleton null, so a later getInstance call attempts
			// construction again.
			throw configurationClassNotFound;
		}

	}

	public static ConfigurationManager getInstance(Context context,
			ComponentName admin) throws ClassNotFoundException {

		if (instance == null) {
			instance = new ConfigurationManager(context, admin);
		}
		// Context and admin are replaced on every call, but the sub-features keep the references
		// they were given on first construction.
		instance.context = context;
		instance.admin = admin;
		return instance;
	}

	@Override
	protected void setPathPrefix() {
		// Stored in the inherited Path_Prefix field.
		Path_Prefix = "./Ext/Sony/Configuration/";
	}

}
