package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.android.easyapi.utils.LogUtils;
import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

/**
 * This class checks and enables/disables screen capture through the Sony device policies.
 *
 * @see Manager
 */
public class ScreenCaptureManager extends Manager {
	private String TAG = this.getClass().getSimpleName();
	
	public ScreenCaptureManager(ComponentName admin, DevicePolicies dpm, Context context) {
		super(admin, dpm, context);
	}
	
	
	// Disable screen capture
	@Override
	public boolean disable(boolean value) {
		LogUtils.trace(TAG, "disable("+(value?"1":"0")+")", context);
		if (!isFeatureSupported())
			return false;
		LogUtils.trace(TAG, "--disable():feature is supported--", context);
		// The state is read back, so true is returned only when it matches the requested value.
		sonyDevicePolicies.setScreenCaptureDisabled(admin, value);
		boolean resultdisable;
		if (isDisabled() == value)
			resultdisable = true;
		else
			resultdisable = false;
		return resultdisable;
	}

	// Verify if screen capture is enabled or disabled
	@Override
	public boolean isDisabled() {
		LogUtils.trace(TAG, "isDisabled()", context);
		
		boolean disabled;
		// An unsupported feature reports false, which looks the same as screen capture being enabled.
		if (!isFeatureSupported()) {
			disabled = false;
		}
		else {
			LogUtils.trace(TAG, "isDisabled:isFeatureSupported", context);
			disabled = sonyDevicePolicies.isScreenCaptureDisabled(admin);
		}
		return disabled;
	}

	@Override
	public void setFeature() {
		this.feature = EnterpriseSupport.Feature.DISABLE_SCREEN_CAPTURE;
	}
}
