/*
 * Replaces the device's packet filter rules with one rule per given URL and reads the stored rules
 * back as text. Each change first deletes every existing rule through cleanPolicies(), then builds
 * PacketFilterRule objects and adds them in a single call; getDisabled() reads from the same list
 * index 0 that disable() writes. Every Sony call runs only after isFeatureSupported() passes.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.android.easyapi.utils.LogUtils;
import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.PacketFilterRule;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class PacketFilterRulesManager extends Manager {

	private static final String TAG = "PacketFilterRulesManager";

	public PacketFilterRulesManager(ComponentName admin, DevicePolicies dpm, Context context) {
		super(admin, dpm, context);
	}

	/**
	 * This method blocks the given URLs, after removing all existing packet filter rules.
	 * If creating or adding the rules fails, it will return false overall.
	 * 
	 * @param blockedUrls string[] of URLs to be blocked
	 *          If blockedUrls is NULL or empty, the existing rules are just removed.
	 * @return true if method called successfully<br>
	 *         false if feature NOT supported or adding the rules failed.<br>
	 */
	@Override
	public boolean disable(String[] blockedUrls) {
		if (!isFeatureSupported())
			return false;
		boolean resultenable = false;
		// ==cleanup policies==
		cleanPolicies();
		// cleanPolicies() has already run at this point, so a null or empty list, or one holding
		// only "", clears every rule and still returns true. If anything below throws, the old
		// rules are gone too and the method returns false.
		if (isUrlListEmpty(blockedUrls)) {
			LogUtils.d(TAG, "disable an empty URL list", context);
			return true;
		}

		try {
			// If the class cannot be loaded, the resulting ClassNotFoundException falls to the
			// generic catch, so no rules are added and false is returned.
			Class.forName("com.sonymobile.enterprise.PacketFilterRule"); // throws if the Sony enterprise class is missing
			PacketFilterRule[] packetFilterRules  = new PacketFilterRule[blockedUrls.length];
			for (int i=0; i<blockedUrls.length; i++) {
				// Every rule gets an empty package name. getDisabled() later reports that as "*".
				packetFilterRules[i] = new PacketFilterRule("", blockedUrls[i]);
				LogUtils.d(TAG, "Added drop rule for "+blockedUrls[i], context);
			}
			// All rules are added in one call, so either every URL is added or the failure is
			// caught below and false is returned.
			sonyDevicePolicies.addPacketFilterRulesToList(admin, packetFilterRules, 0);
			resultenable = true;
		} catch (SecurityException e) {
			LogUtils.log(TAG, "Security Exception: permission is not allowed or Enterprise service already has been deactivated", context);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			LogUtils.log(TAG, "Input is incorrect", context);
			e.printStackTrace();
		} catch (Exception e) {
			LogUtils.log(TAG, "Exception creating packet filter rules!!", context);
			e.printStackTrace();			
		}
		return resultenable;
	}

	@Override
	public String[] getDisabled() {
		// Null comes back when the feature is unsupported, when no rules array is returned, when
		// the array is empty, or when an exception is caught before the array is allocated.
		String[] blockedItemsList = null; 
		if (!isFeatureSupported()) return blockedItemsList;
		try {
			PacketFilterRule[] arrayOfPacketFilterRule = sonyDevicePolicies.getPacketFilterRules(admin, 0);
			if (arrayOfPacketFilterRule == null) return null;
			int rules = arrayOfPacketFilterRule.length;
			if (rules > 0) {
				blockedItemsList = new String[rules];
				for (int i = 0; i < rules; i++) {
					String packageName = arrayOfPacketFilterRule[i].getPackageName();
					if (packageName == null || packageName.equals("")) packageName = "*";
					// For example, a rule with address "example.com" and an empty package name
					// becomes "example.com,*".
					String blockedItem = arrayOfPacketFilterRule[i].getAddress() + "," + packageName;
					blockedItemsList[i] = blockedItem;
				}
			}
		} catch (IllegalArgumentException e) {
			LogUtils.log(TAG, "input is incorrect!", context);
			e.printStackTrace();
		} catch (SecurityException e) {
			LogUtils.log(TAG, "permission is not allowed or Enterprise service already has been deactivated.!", context);
			e.printStackTrace();
		} catch (Exception e) {
			LogUtils.log(TAG, "Exception!!", context);
			e.printStackTrace();
		}

		return blockedItemsList;
	}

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
		this.feature = EnterpriseSupport.Feature.PACKET_FILTER;
	}

	private void cleanPolicies() {
		LogUtils.trace(TAG, "cleanPolicies(): Removing all blocked URLs", context);
		sonyDevicePolicies.removeAllPacketFilterRulesFromList(admin);
	}

	/**
	 * A single "" entry counts as empty. A longer list that contains "" does not.
	 */
	private boolean isUrlListEmpty(String[] url) {
		if (url == null || url.length == 0 || (url.length == 1 && url[0].equalsIgnoreCase("")))
			return true;
		return false;
	}
}
