package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

/**
 * Base of the Sony device policy managers. The simple class name without "Manager" makes the
 * manager's path: "./Ext/Sony/DevicePolicies/Disable" + name.
 */
public abstract class Manager {

	protected ComponentName admin;
	protected DevicePolicies sonyDevicePolicies;
	protected Context context;
	protected EnterpriseSupport.Feature feature;

	public Manager(ComponentName admin, DevicePolicies dpm, Context context) {
		this.admin = admin;
		this.sonyDevicePolicies = dpm;
		this.context = context;
		setFeature();
	}

	// Sets the Sony feature this manager needs (null when none)
	public abstract void setFeature();

	public abstract boolean disable(boolean value);

	public abstract boolean isDisabled();

	public boolean isFeatureSupported() {
		return feature != null && new EnterpriseSupport(context).isFeatureSupported(feature);
	}

	// Managers of lists override these
	public boolean enable(String[] toEnable, String[] toDisable) {
		return false;
	}

	public boolean disable(String[] toDisable) throws ClassNotFoundException {
		return false;
	}

	public String[] getDisabled() {
		return null;
	}
}
