package com.quavarel.sony.utils.configurationmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.android.easyapi.utils.LogUtils;
import com.sonymobile.enterprise.Configuration;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds and removes Exchange ActiveSync accounts through the Sony enterprise Configuration. Reading
 * a single value via get is not supported.
 */
public class Exchange extends ConfigurationSubFeature  {

	private String TAG = Exchange.class.getSimpleName();

	public Exchange(ComponentName admin, Configuration config, Context context) {
		super(admin, config, context);
	}

	@Override
	public void setFeature() {
		this.feature = EnterpriseSupport.Feature.ADD_EAS_ACCOUNT;
	}

	@Override
	public String get(String key, String defaultvalue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Not supported");		
	}

	/**
	 * Get a string representation of all the Accounts installed 
	 * separated by slash using the format accountName:accountType
	 * 
	 * @return a string representation of the installed Accounts separated by slash
	 */
	@Override
	public String getInstalledList() {
		
		// Lists every account visible to this context, not only Exchange ones.
		AccountManager mAccountManager = AccountManager.get(context);
		Account[] accounts = mAccountManager.getAccounts();
		// With no accounts the result is an empty string, not null.
		if (accounts.length < 1) return "";
		
		List<String> list = new ArrayList<String>();
			
		for (int i = 0; i < accounts.length; i++){ 
			LogUtils.i(TAG, "Account type is:"+accounts[i].type);
			// A null type is written as "unknown", so two accounts give e.g.
			// "acc1:typeA/acc2:unknown".
			list.add(accounts[i].name+":"+(accounts[i].type==null?"unknown":accounts[i].type));
		}
		return TextUtils.join("/", list);
	}
	
	/**
	 * This method adds the Exchange account to the device on a background thread.
	 * Optional attributes that are not provided are passed on as null or false.
	 *
	 * @return true if the account creation was started<br>
	 *         false if feature NOT supported or a mandatory attribute is missing.
	 */
	@Override
	public boolean add() {

		LogUtils.trace(TAG, "addAccount() started...", context);
		
		if (!isFeatureSupported()) {
			LogUtils.log(TAG, "adding an exchange account is not supported", context);
			return false;
		} else if (attributes.get("emailAddress")==null || attributes.get("port")==null
				|| attributes.get("server")==null || attributes.get("username")==null
				|| attributes.get("password")==null) {
			LogUtils.log(TAG, "emailAddress/port/server/username/password is null!!", context);
			return false;
		}

		// fix security param if needed
		String strSec = attributes.get("security");
		// "ssl" in any case becomes "SSL", and any other value becomes "TLS", so "none" is sent as
		// "TLS". A missing value stays null.
		if (strSec!=null) {
			if (strSec.equalsIgnoreCase("ssl"))
				attributes.put("security", "SSL");
			else 
				attributes.put("security", "TLS");
		}
		
		printAttributes();

		// Attributes are read when the thread runs, from this add's map, which clearAttributes()
		// then leaves alone.
		final Map<String, String> attributes = this.attributes;
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// A non-numeric port makes Integer.parseInt throw NumberFormatException, which
					// the IllegalArgumentException handler below catches. A missing boolean flag
					// parses as false, and only "true" in any case gives true.
					sonyConfiguration.addEasAccount(
					    admin,
					    attributes.get("displayName"),
					    attributes.get("emailAddress"),
					    attributes.get("username"),
					    attributes.get("password"),
					    attributes.get("domain"),
					    attributes.get("server"),
					    Integer.parseInt(attributes.get("port")),
					    attributes.get("security"),
					    Boolean.parseBoolean(attributes.get("trustAllCerts")),
					    attributes.get("smimeCertificateAlias"),
					    attributes.get("clientCertificateAlias"),
					    Boolean.parseBoolean(attributes.get("emailSyncEnabled")), //sync email
					    Boolean.parseBoolean(attributes.get("contactSyncEnabled")), //sync contacts
					    Boolean.parseBoolean(attributes.get("calendarSyncEnabled"))); //sync calendar
					 LogUtils.log(TAG, "seems account has been added!!", context);
				} catch (IllegalArgumentException e) {
			        // Some parameters are wrong and/or missing
					LogUtils.log(TAG, "Mandatory parameters are wrong and/or missing: Failed to add exchange account!!", context);
					e.printStackTrace();
				} catch (SecurityException e) {
					// Admin isn't allowed to add exchange account or Enterprise service has been deactivated
					LogUtils.log(TAG, "Admin isn't allowed to add exchange account or Enterprise serve has been deactivated: Failed to add exchange account!!", context);
					e.printStackTrace();
				} catch (Exception e) {
					LogUtils.log(TAG, "Exception!!", context);
					e.printStackTrace();
				}
			}
		};			
		// The outcome of the call is only logged, so the caller never learns whether the account
		// was created.
		new Thread(myRunnable).start();
		
		// true only means the thread was started.
		return true;
	}

	/**
	 * This method removes the email account named by the idObjectToBeDeleted attribute
	 * from the device on a background thread.
	 * 
	 * @return true if the removal was started<br>
	 *         false if feature NOT supported.<br>
	 */
	@Override
	public boolean remove() {
		
		LogUtils.trace(TAG, "removeAccount() started...", context);

		if (!isFeatureSupported()) {
			LogUtils.log(TAG, "removing an exchange account is not supported", context);
			return false;
		}

		printAttributes();

	    LogUtils.log(TAG, "account to be removed is:"+(String)attributes.get("idObjectToBeDeleted"), context);

		final String idObjectToBeDeleted = attributes.get("idObjectToBeDeleted");
		final boolean[] removed = {false};
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// idObjectToBeDeleted is read before the thread starts but not checked, so a
					// missing one fails here.
					sonyConfiguration.removeEmailAccount(admin, idObjectToBeDeleted);
					LogUtils.log(TAG, "seems account has been added!!", context);
					removed[0] = true;
				} catch (IllegalArgumentException e) {
					// Admin is null / missing email address
					LogUtils.log(TAG, "Admin is null / missing email address: Failed to remove email account!!", context);
					e.printStackTrace();
				} catch(SecurityException e) {
					// Admin isn't allowed to remove email account or Enterprise service has been deactivated
					LogUtils.log(TAG, "Admin isn't allowed to remove email account or Enterprise service has been deactivated: Failed to remove email account!!", context);
					e.printStackTrace();
				} catch(Exception e) {
					// Failed to remove email account
					LogUtils.log(TAG, "Failed to remove email account!!", context);
					e.printStackTrace();
				}
			}
		};			
		Thread thread = new Thread(myRunnable);
		thread.start();
		// waits for the removal, so the caller is told whether the account was removed
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return removed[0];
	}


	
}
