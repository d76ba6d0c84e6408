package com.welrerel.mdm;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.easyapi.device.functions.ApplicationPolicyAdapter;
import com.android.easyapi.device.functions.PasswordPolicy;
import com.android.easyapi.device.functions.SamsungPolicyManager;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;

public class EnterpriseInfo extends BaseEnterpriseInfo {
	private SamsungPolicyManager samsungPolicyManager;
	private ApplicationPolicyAdapter app;
	private PasswordPolicy pass;

	protected EnterpriseInfo(Context context) {
		super(context, "samsung", SamsungPolicyManager.getInstance(context).getSdkVersion(),
				LicenseControl.isElmSupported(SamsungPolicyManager.getInstance(context).getSdkVersion()));
		LogUtils.log("LicenseRica", "Gotten through reflection", context);
		samsungPolicyManager = SamsungPolicyManager.getInstance(context);
		app = samsungPolicyManager.getApplicationPolicy();
		pass = samsungPolicyManager.getPasswordPolicy();
	}

	@Override
	public void defaultLocationPermissionSamsung(String packageName) {
		LogUtils.log("Location", "Defaulting using samsung now", context);
		int RUNTIME_PERMISSION_DEFAULT = 0;// reset
		ArrayList<String> appList = new ArrayList<String>();
		appList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		int result = app.applyRuntimePermissions(new AppIdentity(packageName, null), appList,
				RUNTIME_PERMISSION_DEFAULT);
		LogUtils.log("Location", "Result: " + result, context);
	}

	@Override
	public boolean enforcePasswordChange() {
		return pass.enforcePasswordChange();
	}

	@Override
	public boolean grantRuntimePermissionStandard(String packageName) {
		ArrayList<String> appList = new ArrayList<String>();
		appList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		app.applyRuntimePermissions(new AppIdentity(packageName, null), appList, 2);
		int RUNTIME_PERMISSION_DEFAULT = 0;// reset
		app.applyRuntimePermissions(new AppIdentity(packageName, null), appList, RUNTIME_PERMISSION_DEFAULT);

		ArrayList<String> permissionList = new ArrayList<String>();
		permissionList.add(Manifest.permission.READ_CALENDAR);
		permissionList.add(Manifest.permission.WRITE_CALENDAR);
		permissionList.add(Manifest.permission.READ_CONTACTS);
		permissionList.add(Manifest.permission.WRITE_CONTACTS);
		permissionList.add(Manifest.permission.GET_ACCOUNTS);
		app.applyRuntimePermissions(new AppIdentity(packageName, null), permissionList, 1);

		return true;
	}

	@Override
	public boolean grantRuntimePermissions(String packageName) {
		ArrayList<String> permissionList = new ArrayList<String>();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			String[] p = pi.requestedPermissions;
			if (p != null) {
				for (String item : p) {
					if (item.equals("android.permission.ACCESS_FINE_LOCATION")) {
						LogUtils.log("Rica", item + "Not auto granting this permission: " + item, context);
					} else {
						LogUtils.log("Rica", item, context);
						permissionList.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int RUNTIME_PERMISSION_GRANT = 1;
		int result = app.applyRuntimePermissions(new AppIdentity(packageName, null), permissionList,
				RUNTIME_PERMISSION_GRANT);
		return result == 0;
	}

	@Override
	public void grantSamsungPermission(String packageName, String info) {
		LogUtils.log("Location", "Granting specific permission: " + info, context);
		int RUNTIME_PERMISSION_GRANT = 1;
		ArrayList<String> appList = new ArrayList<String>();
		appList.add(info);
		int result = app.applyRuntimePermissions(new AppIdentity(packageName, null), appList,
				RUNTIME_PERMISSION_GRANT);

		LogUtils.log("Location", "Result: " + result, context);
	}

	@Override
	protected boolean installApplication(String packageName) {
		return app.installApplication(packageName, false);
	}

	@Override
	protected boolean isApplicationEnabled(String packageName) {
		return app.getApplicationStateEnabled(packageName);
	}

	@Override
	protected boolean isApplicationInstalled(String packageName) {
		return app.isApplicationInstalled(packageName);
	}

	@Override
	public boolean setAdminRemovable(boolean b) {
		return samsungPolicyManager.setAdminRemoveEnabled(b);
	}

	@Override
	protected boolean setApplicationDisabled(String packageName) {
		return app.setDisableApplication(packageName);
	}

	@Override
	protected boolean setApplicationEnabled(String packageName) {
		return app.enablePackage(packageName);
	}

	@Override
	protected boolean uninstallApplication(String packageName) {
		return app.uninstallApplication(packageName, false);
	}

	@Override
	protected boolean updateApplication(String packageName) {
		return app.updateApplication(packageName);
	}
}
