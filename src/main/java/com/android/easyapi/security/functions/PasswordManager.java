package com.android.easyapi.security.functions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.device.functions.PasswordPolicy;

/**
 * Lock-screen password rules and actions of the device admin of a DeviceAdminController, through
 * DevicePolicyManager. The admin component is read from the controller on every call.
 */
public class PasswordManager implements PasswordPolicy {

	private final DevicePolicyManager dpm;
	private final DeviceAdminController admin;

	public PasswordManager(Context context, DeviceAdminController admin) {
		this.dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		this.admin = admin;
	}

	private ComponentName component() {
		return admin.getComponent();
	}

	public int getRequiredPasswordComplexity() {
		return dpm.getRequiredPasswordComplexity();
	}

	/** NONE, LOW, MEDIUM or HIGH for a DevicePolicyManager complexity, else the number. */
	public String complexityName(int complexity) {
		switch (complexity) {
		case DevicePolicyManager.PASSWORD_COMPLEXITY_NONE:
			return "NONE";
		case DevicePolicyManager.PASSWORD_COMPLEXITY_LOW:
			return "LOW";
		case DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM:
			return "MEDIUM";
		case DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH:
			return "HIGH";
		}
		return Integer.toString(complexity);
	}

	/** @param complexity NONE, LOW, MEDIUM or HIGH (any case), or the DevicePolicyManager value */
	public void setRequiredPasswordComplexity(String complexity) {
		int value;
		switch (complexity.trim().toUpperCase()) {
		case "NONE":
			value = DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
			break;
		case "LOW":
			value = DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
			break;
		case "MEDIUM":
			value = DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
			break;
		case "HIGH":
			value = DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
			break;
		default:
			value = Integer.parseInt(complexity.trim());
		}
		dpm.setRequiredPasswordComplexity(value);
	}

	public int getMaxFailedAttempts() {
		return dpm.getMaximumFailedPasswordsForWipe(component());
	}

	public void setMaxFailedAttempts(int attempts) {
		dpm.setMaximumFailedPasswordsForWipe(component(), attempts);
	}

	public int getMinimumPasswordLength() {
		return dpm.getPasswordMinimumLength(component());
	}

	public void setMinimumPasswordLength(int length) {
		dpm.setPasswordMinimumLength(component(), length);
	}

	public int getPasswordQuality() {
		return dpm.getPasswordQuality(component());
	}

	public void setPasswordQuality(int quality) {
		dpm.setPasswordQuality(component(), quality);
	}

	public long getMaxTimeToLock() {
		return dpm.getMaximumTimeToLock(component());
	}

	public void setMaxTimeToLock(long millis) {
		dpm.setMaximumTimeToLock(component(), millis);
	}

	public boolean isPasswordSufficient() {
		return dpm.isActivePasswordSufficient();
	}

	/** Removes the lock-screen password; from O on through the reset token, when one is given. */
	public boolean clearPassword(byte[] token) {
		return resetPasswordTemporarily(null, token);
	}

	/**
	 * Sets a new lock-screen password (null or "" clears it). From O on a reset token is used when
	 * given; without one the pre-O call is made.
	 */
	public boolean resetPasswordTemporarily(String password, byte[] token) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && token != null)
				return dpm.resetPasswordWithToken(component(), password, token, 0);
			return dpm.resetPassword(password == null ? "" : password, 0);
		} catch (SecurityException | IllegalStateException e) {
			return false;
		}
	}

	public void lockNow() {
		dpm.lockNow();
	}
}
