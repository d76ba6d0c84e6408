package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.android.easyapi.utils.LogUtils;
import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

/**
 * Manages the Sony application lists 0 to 3. Each package goes into both a runtime list and the
 * matching installation list.
 */
public class ApplicationManager extends Manager{

	final String TAG = ApplicationManager.class.getSimpleName();

	// blacklist
	int blackList = 0; 
	// whitelist
	int whitelist = 1; 
	// INSTALLATION blacklist
	int blackList_installation = 2; 
	// Installation whitelist
	int whitelist_installation = 3; 

	public ApplicationManager(ComponentName admin, DevicePolicies dpm, Context context) {
		super(admin, dpm, context);
	}

	/**
	 * This method whitelists the given applications and blacklists the given system applications,
	 * after clearing all lists.
	 * 
	 * @param appsToEnable string[] of applications to be enabled
	 * @param systemAppsToDisable string[] of system applications to be disabled
	 * @return true if method called successfully<br>
	 *         false if feature NOT supported.<br>
	 */
	@Override
	public boolean enable(String[] appsToEnable, String[] systemAppsToDisable) {
		if (!isFeatureSupported())
			return false;
		boolean resultenable;
		// All four lists are cleared before the input is checked, so an empty appsToEnable leaves
		// every list empty and returns true.
		cleanPolicies();

		// On this early return systemAppsToDisable is ignored too.
		if (isPackageNamesListEmpty(appsToEnable)) {
			LogUtils.log(TAG, "enable an empty list", context);
			return true;
		}

		sonyDevicePolicies.addApplicationsToList(admin, appsToEnable, whitelist);
		sonyDevicePolicies.addApplicationsToList(admin, appsToEnable, whitelist_installation);

		// System apps are blacklisted only when appsToEnable is non-empty.
		if (!isPackageNamesListEmpty(systemAppsToDisable)) {
			LogUtils.trace(TAG, "\n\nsystem apps list is not empty and will be disabling:"+appsToEnable.toString(), context);
			sonyDevicePolicies.addApplicationsToList(admin, systemAppsToDisable, blackList);
			sonyDevicePolicies.addApplicationsToList(admin, systemAppsToDisable, blackList_installation);
		}
		resultenable = true;
		return resultenable;
	}


	/**
	 * This method blacklists the given packages, after clearing all lists.
	 * 
	 * @param packagesToDisable string[] of packages to be disabled
	 *          If packagesToDisable is empty, all lists are just cleared.
	 * @return true if method called successfully<br>
	 *         false if feature NOT supported.<br>
	 */
	@Override
	public boolean disable(String[] packagesToDisable) {

		if (!isFeatureSupported())
			return false;
		boolean result;
		// Because clearing comes first, an empty input removes every existing restriction.
		cleanPolicies();

		if (isPackageNamesListEmpty(packagesToDisable)) {
			LogUtils.trace(TAG, "disable an empty list", context);
			return true; //call without error!

		}
		
		//block all the apps in list
		if (!isPackageNamesListEmpty(packagesToDisable)) {
			LogUtils.trace(TAG, "package names list is not empty and will be disabling:"+packagesToDisable.toString(), context);
			sonyDevicePolicies.addApplicationsToList(admin, packagesToDisable, blackList);
			sonyDevicePolicies.addApplicationsToList(admin, packagesToDisable, blackList_installation);
		}
		result = true;
		
		return result;
	}

	/**
	 * Flushes the policy lists!
	 */
	private void cleanPolicies() {
		LogUtils.trace(TAG, "cleanPolicies(): removing all apps in all lists", context);
		sonyDevicePolicies.removeAllApplicationsFromList(admin, blackList);
		sonyDevicePolicies.removeAllApplicationsFromList(admin, blackList_installation);
		sonyDevicePolicies.removeAllApplicationsFromList(admin, whitelist);
		sonyDevicePolicies.removeAllApplicationsFromList(admin, whitelist_installation);		
	}

	/**
	 * An empty array or a single "" entry counts as empty. The array must not be null, since its
	 * length is read.
	 */
	private boolean isPackageNamesListEmpty(String[] packageNames) {
		LogUtils.log(TAG, "isPackageNamesListEmpty(),size of list is:"+packageNames.length, context);
		if (packageNames.length == 0 || (packageNames.length == 1 && packageNames[0].equalsIgnoreCase("")))
			return true;
		return false;
	}

	/**
	 * Boolean toggling is not offered by this manager, so this always returns false.
	 */
	@Override
	public boolean disable(boolean value) {
		return false;
	}


	@Override
	public boolean isDisabled() {
		return false;
	}

	@Override
	public void setFeature() {
		this.feature = EnterpriseSupport.Feature.DISABLE_APPLICATION;

	}


}
