package com.welrerel.omadm;

import android.content.Context;

import com.android.easyapi.device.utils.ManufacturerUtils;
import com.android.easyapi.utils.ReflectionUtils;

/**
 * The device vendor's enterprise functions (Samsung Knox). The implementation,
 * com.welrerel.mdm.EnterpriseInfo, is only in the binaries built with the vendor's SDK, so it is
 * loaded by reflection.
 */
public abstract class BaseEnterpriseInfo {

	private static BaseEnterpriseInfo instance = null;
	private static boolean first_run = true;
	private final static String PATH = "com.welrerel.mdm.EnterpriseInfo";

	protected Context context;
	private String manufacturer;
	private String version;
	private boolean elmSupported;

	protected BaseEnterpriseInfo(Context context, String manufacturer, String version, boolean elmSupported) {
		this.context = context;
		this.manufacturer = manufacturer;
		this.version = version;
		this.elmSupported = elmSupported;
	}

	/**
	 * Whether this binary holds the implementation.
	 */
	public static boolean isImplementedInBinary(Context context) {
		return ReflectionUtils.forName(PATH) != null;
	}

	/**
	 * Whether the device supports it: a Samsung device with Knox.
	 */
	public static boolean isSupportedByOS(Context context) {
		return ManufacturerUtils.isSamsung();
	}

	/**
	 * Loading happens only on the first call, even if it fails. Later calls return the same
	 * instance, or null, without retrying.
	 */
	public static BaseEnterpriseInfo getInstance(Context context) {
		if (first_run) {
			try {
				first_run = false;
				// The loaded class must have a constructor taking a single Context.
				instance = (BaseEnterpriseInfo) ReflectionUtils.newInstance(ReflectionUtils.forName(PATH),
						new Class[]{Context.class}, new Object[]{context});
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * The vendor whose SDK this is, such as "samsung".
	 */
	public String getManufacturer() {
		return manufacturer;
	}

	/**
	 * The vendor SDK version name, "" when there is none.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Whether the vendor's licence (ELM) applies to this SDK version.
	 */
	public boolean isElmSupported() {
		return elmSupported;
	}

	public abstract void defaultLocationPermissionSamsung(String packageName);

	public abstract boolean enforcePasswordChange();

	public abstract boolean grantRuntimePermissionStandard(String packageName);

	public abstract boolean grantRuntimePermissions(String packageName);

	public abstract void grantSamsungPermission(String packageName, String permission);

	public abstract boolean setAdminRemovable(boolean removable);

	protected abstract boolean installApplication(String packageName);

	protected abstract boolean isApplicationEnabled(String packageName);

	protected abstract boolean isApplicationInstalled(String packageName);

	protected abstract boolean setApplicationDisabled(String packageName);

	protected abstract boolean setApplicationEnabled(String packageName);

	protected abstract boolean uninstallApplication(String packageName);

	protected abstract boolean updateApplication(String packageName);
}
