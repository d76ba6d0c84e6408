package com.quavarel.sony.utils.devicepoliciesmanager;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Controls the camera through the Android DevicePolicyManager. null is passed for the Sony
 * DevicePolicies because it is never used here.
 */
public class CameraManager extends Manager {

	private DevicePolicyManager mDPM;
	
	public CameraManager(ComponentName admin, DevicePolicyManager dpm, Context context) {
		super(admin, null, context);
		this.mDPM = dpm;
	}

	/**
	 * Camera has no Sony enterprise feature.
	 */
	@Override
	public void setFeature() {
		this.feature = null;
	}
	
	/**
	 * Uses the Android DevicePolicyManager camera policy, which needs no feature check.
	 */
	@Override
	public boolean isFeatureSupported() {
		return true; //true forced! 
	}

	/**
	 * This method disables or enables Camera based on a boolean predefined.
	 * 
	 * @param disableCamera if true disable the Camera, if false Enable the Camera
	 * @return true if method called successfully<br>
	 *         false if feature NOT supported.<br>
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean disable(boolean disableCamera) {
		if (!isFeatureSupported()) return false;
		// The state is read back, and true is returned only when it matches the requested value.
		mDPM.setCameraDisabled(admin, disableCamera);
		if (isDisabled() == disableCamera) return true; 
		else return false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean isDisabled() {
		if (!isFeatureSupported()) return false;
		return mDPM.getCameraDisabled(admin);
	}

}
