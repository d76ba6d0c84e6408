/*
 * Keeps app notifications and device-management state in step with package and storage events.
 * onReceive routes each action. An install clears matching download notifications and applies
 * grant-state and compliance rules, and a real uninstall clears uninstall notifications. Media
 * eject or unmount cancels every download notification. An update of this app itself re-applies
 * policy, restarts the Scheduler and re-delegates managed configurations. The static helpers each
 * open ApplicationInfoDB or ApplicationtoUninstallDB, walk the stored rows and close the database
 * in a finally block.
 */
package com.welrerel.omadm.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;

import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.device.functions.NotificationFunctions;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.R;
import com.welrerel.omadm.Scheduler;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.LostModeManager;
import com.welrerel.omadm.androidforwork.PolicyComplianceManager;
import com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager;
import com.welrerel.omadm.androidforwork.utils.NotifyUser;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.ApplicationInfoDB;
import com.welrerel.omadm.db.ApplicationtoUninstallDB;
import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.db.UninstallAppInfo;
import com.welrerel.omadm.security.SecurityCheck;
import com.welrerel.omadm.security.UserPermission;
import com.welrerel.omadm.sharedprefs.PasswordPolicyPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class ApplicationsReceiver extends BroadcastReceiver {
	private static final String TAG = ApplicationsReceiver.class.getSimpleName();

	/**
	 * Lazily created shared instance; getInstance is synchronized so concurrent first calls get
	 * the same object.
	 */
	private static ApplicationsReceiver INSTANCE = null;

	public static synchronized ApplicationsReceiver getInstance() {
		if (INSTANCE == null)
			INSTANCE = new ApplicationsReceiver();
		return INSTANCE;
	}

	/**
	 * Checks each stored download record of the package. It cancels the record's notification,
	 * drops the row and deletes the downloaded file only when the file is already gone or still
	 * matches the recorded size and last-modified time. Example: a record of 120 bytes whose file
	 * now has 100 bytes is kept and only logged.
	 */
	public static void handleInstalledApplication(Context context, String packagename) {
		ApplicationInfoDB db = ApplicationInfoDB.open(context);
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			InstallAppInfo[] matches = db.fetchApplicationInfo(packagename);
			LogUtils.debug(TAG, "packagename: " + packagename, context);
			LogUtils.debug(TAG, "matches: " + matches.length, context);
			for (InstallAppInfo match : matches) {
				File match_file = new File(match.file_path);

				LogUtils.debug(TAG, "MATCH: " + match, context);

				// A missing file counts as a match too, so records whose file has vanished are
				// removed along with their notification.
				if (
						!match_file.exists() ||
								(
										(match_file.length() == match.file_size) &&
												(match_file.lastModified() == match.file_lastmodified)
								)
				){
					// delete this notification
					LogUtils.debug(TAG, "deleting notification!", context);
					nm.cancel(match.notification_tag, match.notification_id);
					db.delete(match._id);

					// For a missing file delete() just returns false; the result is only logged.
					boolean deleted = match_file.delete();
					LogUtils.debug(TAG, "Delete notif from DB result: " + deleted, context);
				} else LogUtils.verbose(TAG, "Could not delete Notification in DB with ID: " + match._id, context);

				LogUtils.verbose(TAG, "--------------------------", context);
			}


		} catch (Exception e) {
			LogUtils.info(TAG, "Exception when deleting notifications!", context);
			LogUtils.logException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}


	/**
	 * Cancels every uninstall notification stored for the package under the fixed "Apps" tag and
	 * deletes its row; no file check is made here.
	 */
	public static void handleUninstalledApplication(Context context, String packagename) {
		ApplicationtoUninstallDB db = ApplicationtoUninstallDB.open(context);
		try {
			NotificationManager nm = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

			UninstallAppInfo[] matches = db.fetchApplicationInfo(packagename);
			LogUtils.debug(TAG, "packagename: " + packagename, context);
			LogUtils.debug(TAG, "matches: " + matches.length, context);
			for (UninstallAppInfo match : matches){
				String pkgName = match.packageName;
				LogUtils.debug(TAG, "MATCH: " + pkgName, context);
				
				// delete this notification
				nm.cancel("Apps", match.notification_id);
				db.delete(match._id);
				
			}
		} catch (Exception e) {
			LogUtils.logException(e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Remove all notifications for already downloaded applications.
	 */
	public static void removeAllNotificationsForDownloadedApplications(Context context) {
		ApplicationInfoDB db = ApplicationInfoDB.open(context);
		// Null arguments select every column and every row; the cursor is closed before the
		// database in finally.
		Cursor c = db.query(null, null, null, null, null, null);
		NotificationManager nm = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			String col_names[] = c.getColumnNames();
			// On an empty table isAfterLast is already true after moveToFirst, so nothing is
			// cancelled.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				InstallAppInfo ai = db.fetchApplicationInfo(c, col_names);
				nm.cancel(ai.notification_tag, ai.notification_id);
				c.moveToNext();
			}
		} finally {
			if (c != null)
				c.close();
			db.close();
		}
	}

	/**
	 * Re-spawn notifications for applications whose downloaded file still matches the database entry.
	 */
	public static void showNotificationForDownloadedApplications(Context context) throws IOException {
		// Re-broadcasts a downloaded event for each record whose file still exists with the
		// recorded size and last-modified time. Rows that do not match are neither broadcast nor
		// removed.
		ApplicationInfoDB db = ApplicationInfoDB.open(context);
		Cursor c = db.query(null, null, null, null, null, null);

		try {
			final String col_names[] = c.getColumnNames();
			c.moveToFirst();

			while (!c.isAfterLast()) {
				InstallAppInfo ai = db.fetchApplicationInfo(c, col_names);
				File app_file = new File(ai.file_path);
				LogUtils.debug(TAG, String.format("File exists: [%b]", app_file.exists()), context);
				LogUtils.debug(TAG, String.format("Filesize: [%d] [%d]", app_file.length(), ai.file_size), context);
				LogUtils.debug(TAG, String.format("File last modified: [%d] [%d]", app_file.lastModified(), ai.file_lastmodified), context);
				LogUtils.debug(TAG, String.format("Filename: [%s] [%s]", app_file.getName(), ai.file_path), context);
				// Logs the same three-part test that the nested checks below apply.
				LogUtils.debug(TAG, "matches file in db: " + (app_file.exists() && app_file.length() == ai.file_size && app_file.lastModified() == ai.file_lastmodified), context);
				if (app_file.exists()) {
					if ((app_file.length() == ai.file_size) && (app_file.lastModified() == ai.file_lastmodified)) {
						EventsBroadcaster.broadcastApplicationDownloaded(context, ai, true);
					}
				}
				c.moveToNext();
			}
		} finally {
			if (c != null)
				c.close();
			db.close();
		}
	}
	
	/**
	 * Sends an "app_uninstalled" broadcast carrying the name in the "appName" extra to any
	 * receiver of that action; it posts no notification itself.
	 */
	public static void showUninstalledNotification(Context context, String appname) {

		LogUtils.info("RicaWifi","broadcasting app_uninstalled", context);
		
		Intent i = new Intent("app_uninstalled");				
		i.putExtra("appName", appname);
		context.sendBroadcast(i);

		LogUtils.info("RicaWifi","done broadcasting deactivation", context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.info(TAG, "RECEIVED", context);
		String action = intent.getAction();
		LogUtils.info(TAG, "action: " + action, context);

		final SecurityCheck sc = SecurityCheck.getInstance(context);

		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			LogUtils.info(TAG, "Received: Package Added", context);
			// get the packagename
			final String packagename = intent.getData().toString().substring(8);
			handleInstalledApplication(context, packagename);
			
			// This app's own install skips the grant-state and compliance steps.
			if (!packagename.equals(context.getPackageName())) {
				// Apply the permission grant state to the newly installed app
				ProvisioningStateUtil.setAppPermissionsGrantState(context, packagename);
				
				PolicyComplianceManager.onApplicationInstalled(context, packagename);
			}

			// Drop the GPS update notification once that app has been installed
			if (NotifyUser.isGPS(packagename)) {
				NotifyUser.cancelNotifUpdateGPS(context);
			}

		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			LogUtils.debug(TAG, "Received: Package Removed", context);
			
			// An update also sends a removed broadcast with EXTRA_REPLACING true; those are
			// skipped so only real uninstalls clear their notifications.
			boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			
			if (!isReplacing) {
				LogUtils.debug(TAG, "Replacing: "+isReplacing, context);
	
				// get the packagename
				final String packagename = intent.getData().toString().substring(8);
				LogUtils.debug(TAG, "App Uninstalled: " + packagename, context);
				
				// On Samsung-supported devices the uninstall records are not touched here.
				if (!sc.isSamsungSupported())
					// perform operations on this packagename
					handleUninstalledApplication(context, packagename);
			}

		} else if (Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
			// Downloaded files may sit on the removed storage, so every download notification is
			// cancelled regardless of the file state.
			removeAllNotificationsForDownloadedApplications(context);
		} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
				|| (Intent.ACTION_PACKAGE_REPLACED.equals(action) && intent.getData().getSchemeSpecificPart().equals(context.getPackageName()))) {
			
			// Reached when this app itself was updated, through MY_PACKAGE_REPLACED or a
			// PACKAGE_REPLACED whose package part names this app.
			DevicePolicyManager dpm = new DevicePolicyManager(context);
			dpm.setAccountManagementDisabled("com.google.work", true);

			final ActivationPreferences activationPrefs = new ActivationPreferences(context);

			// Restores the activation flag after an update when a profile is installed and an
			// MSISDN is stored; an empty MSISDN leaves the flag unset.
			if (ActivationUtils.isProfileInstalled(context) && !activationPrefs.getAppActivationStatus()) {
				if (!activationPrefs.getMsisdn().equals(""))
					activationPrefs.setAppActivationStatus(true);
			}

			DeviceAdminController dac = new DeviceAdminController(context, DeviceAdminReceiver.class);
			// isAdminActive() always runs because it is the left operand. The setup below needs both
			// admin and activation.
			if(dac.isAdminActive() && activationPrefs.getAppActivationStatus()){
				LogUtils.debug(TAG, "Updating Password Policy Preferences", context);
				
				android.app.admin.DevicePolicyManager dpm1 = (android.app.admin.DevicePolicyManager)
						context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				// Copies the password policy values currently enforced for this admin into
				// PasswordPolicyPreferences.
				if (dpm1 != null){
					PasswordPolicyPreferences policyPreferences = new PasswordPolicyPreferences(context);
					policyPreferences.setPasswordMinimumLength(dpm1.getPasswordMinimumLength(dac.getComponent()));
					policyPreferences.setPasswordQuality(dpm1.getPasswordQuality(dac.getComponent()));
					policyPreferences.setMaximumFailedPasswordsForWipe(dpm1.getMaximumFailedPasswordsForWipe(dac.getComponent()));
					policyPreferences.setMaximumTimeToLock(dpm1.getMaximumTimeToLock(dac.getComponent()));
				}
				
				final Scheduler scheduler = Scheduler.getInstance(context);

				LogUtils.debug(TAG, "App update completed! Re-running scheduler...", context);

				// Stopping first when already scheduled restarts the scheduler instead of starting
				// it a second time.
				if (Scheduler.isScheduled(context)) {
					scheduler.stopScheduler(context);
				}
				scheduler.startScheduler(context);

				// Enable Permissions if Managed by TestDPC
				if (!ProvisioningStateUtil.isManagedByTestDPC(context)) {

					// If Samsung is supported and licensed, grant runtime permissions
					if (sc.isSamsungSupported()
							&& activationPrefs.getSamsungLicenseStatus() == 200
							&& UserPermission.canMakeSmores()) {
						// Runs only when Samsung support, a stored license status of 200 and
						// UserPermission.canMakeSmores() all hold.
						BaseEnterpriseInfo.getInstance(context)
								.grantRuntimePermissions(context.getPackageName());

						LogUtils.debug(TAG, "Samsung: All Runtime Permissions are Granted", context);
					}
				} else {
					// Under TestDPC management, permissions are enabled, and a lost mode that is
					// still stored is set again so its notifications come back.
					ProvisioningStateUtil.enablePermissions(context);

					LogUtils.debug(TAG, "Restoring LostMode Notifications...", context);
					LostModeManager lostModeManager = new LostModeManager(context);
					if (lostModeManager.getLostMode())
						lostModeManager.setLostMode(true);
				}

				// Creates the default notification channel again after the update.
				NotificationFunctions.createChannel(context,
						context.getString(R.string.channel_default_id),
						context.getString(R.string.channel_default_descr),
						true);

				EventsBroadcaster.broadcastTriggerAccepted(context, ActivationUtils.getProfileInstalled(context));

				final ComponentName adminComponent = new ComponentName(context, DeviceAdminReceiver.class);

				// Let Google Play manage application restrictions (managed configurations)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// From API 26 managed configurations are delegated to the Play Store package
					// through the "delegation-app-restrictions" scope. On API 24 and 25 the older
					// setApplicationRestrictionsManagingPackage call is used, and on API 23 and
					// below neither step runs.
					ArrayList<String> scopes = new ArrayList<>();
					scopes.add("delegation-app-restrictions");
					((android.app.admin.DevicePolicyManager)
							Objects.requireNonNull(context.getSystemService(
									Context.DEVICE_POLICY_SERVICE)))
							.setDelegatedScopes(new ComponentName(context, DeviceAdminReceiver.class),
									"com.android.vending",
									scopes);
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
					try {
						android.app.admin.DevicePolicyManager policyManager = (android.app.admin.DevicePolicyManager) context
								.getSystemService(Context.DEVICE_POLICY_SERVICE);

						policyManager.setApplicationRestrictionsManagingPackage(
								adminComponent, "com.android.vending");
						LogUtils.debug(TAG, "Google play set to manage configs", context);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			} else LogUtils.debug(TAG, "NOT activated!", context);

			// Runs whether or not the app is activated: for a device or profile owner, the allowed
			// accounts are limited to managed ones.
			if ((ProvisioningStateUtil.isDPCDeviceOwner(context)
					|| ProvisioningStateUtil.isProfileOwner(context))
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ProvisioningStateUtil.setManagedOnlyAllowedAccount(context);
			}

		} else if(Intent.ACTION_PACKAGE_REPLACED.equals(action)
				&& !intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) {
			// Another app was updated, so its permission grant state is applied again, as for a
			// fresh install.
			String _packageName = intent.getData().getSchemeSpecificPart();

			LogUtils.debug(TAG, "application updated: " + _packageName, context);

			ProvisioningStateUtil.setAppPermissionsGrantState(context, _packageName);
		}
	}
}
