/*
 * Answers package queries through the system PackageManager and ActivityManager. Two inner caches
 * map names to ApplicationInfo: one for installed packages, keyed by package name, and one for
 * running processes, keyed by process name. The outer onReset and onLoad forward to both caches,
 * so a reload of Applications refreshes them together. Install and uninstall are handed to
 * activity classes that wait up to a timeout. A static helper reads an APK's package name straight
 * from its manifest without installing it.
 */
package com.android.easyapi.device.functions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.android.easyapi.device.activities.InstallApplicationActivity;
import com.android.easyapi.device.activities.UninstallApplicationActivity;
import com.android.easyapi.device.utils.RefreshableDataCacher;
import com.android.easyapi.device.utils.ReloadableBase;
import com.android.easyapi.utils.LogUtils;
import com.android.easyapi.utils.ManifestReader;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Applications extends ReloadableBase implements DeviceFunction {

	private ActivityManager activityManager;
	public RunningApplications runningApps;
	public InstalledApplications installedApps;
	/** The same cache as installedApps. */
	public InstalledApplications packages;
	private PackageManager packageManager;

	public Applications(Context context) {
		super(context);
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		packageManager = context.getPackageManager();
		// Both fields point to one object, so refreshing or reading either name gives the same
		// data.
		packages = installedApps = new InstalledApplications(context);
		runningApps = new RunningApplications(context);
		// Called last, once the services and both caches exist, because onLoad reloads both
		// caches.
		reload();
	}

	/**
	 * Is the package installed?
	 * 
	 * @param context
	 * @param packageName
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			// Only whether the lookup throws NameNotFoundException matters; the returned
			// PackageInfo is discarded.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * @param apkFile
	 * @return
	 * @throws IOException
	 *             If the APK file cannot be decoded or cannot be read
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 *             If the manifest file is not valid XML
	 */
	public static String readPackageName(File apkFile) throws IOException, ParserConfigurationException, SAXException {
		// Read the apk file
		JarFile jarFile = new JarFile(apkFile);

		// Stays null if decoding throws, which is why the finally block checks it before deleting.
		File decodedManifest = null;
		// The temporary manifest is deleted and the jar closed even when decoding or parsing throws.
		try {
			// Decode the manifest
			decodedManifest = ManifestReader.decodeToFile(jarFile.getInputStream(jarFile
					.getEntry("AndroidManifest.xml")));

			// Create a manifest reader
			ManifestReader manifestReader = new ManifestReader(decodedManifest);

			// Read the package name
			return manifestReader.getAttribute("package", "manifest");
		} finally {
			// Delete the temporary manifest file
			if (decodedManifest != null)
				decodedManifest.delete();

			// Close the jar file
			jarFile.close();
		}

	}

	/**
	 * Any failure, not only an unknown package, becomes null; getLabel relies on this to return
	 * null.
	 */
	private ApplicationInfo getApplicationInfo(String packageName) {
		try {
			return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (Exception e) {
			return null;
		}
	}

	private String toLabel(ApplicationInfo applicationInfo) {
		// Appending an empty string turns the CharSequence label into a String.
		return packageManager.getApplicationLabel(applicationInfo) + "";
	}

	public String getLabel(String packageName) {
		ApplicationInfo applicationInfo = getApplicationInfo(packageName);
		return applicationInfo == null ? null : toLabel(applicationInfo);
	}

	/**
	 * Non-static inner class, so onLoad can use the outer packageManager; the private constructor
	 * means only Applications creates it.
	 */
	public class InstalledApplications extends RefreshableDataCacher<String, ApplicationInfo> {
		private InstalledApplications(Context context) {
			super(context);
		}

		@Override
		protected void onLoad() {
			// Each listed package is looked up again with getApplicationInfo; a package removed
			// between the two calls throws NameNotFoundException and is skipped.
			List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
			for (PackageInfo packageInfo : packages) {
				try {
					String packageName = packageInfo.packageName;
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA);
					data.put(packageName, applicationInfo);
				} catch (NameNotFoundException e) {
					// Continue
				}

			}
		}

		@Override
		protected Class<String> getKeyClass() {
			return String.class;
		}

		private String[] listPackages(boolean isSystemApps) {
			LinkedList<String> packages = new LinkedList<String>();
			for (String packageName : data.keySet()) {
				// Keeps a package when its system flag equals isSystemApps, since !(a ^ b) is true
				// only when a == b. For example, isSystemApps = true keeps a system app (!(true ^
				// true) = true) and drops a user app (!(false ^ true) = false).
				if (!(isSystemApp(packageName) ^ isSystemApps)) {
					packages.add(packageName);
				}
			}

			return packages.toArray(new String[packages.size()]);
		}

		public String[] getSystemPackages() {
			return listPackages(true);
		}

		public String[] getUserPackages() {
			return listPackages(false);
		}

		public boolean isSystemApp(String packageName) {
			// Looks the package up through this cache's get, not through PackageManager.
			ApplicationInfo applicationInfo = get(packageName);
			return isSystemApp(applicationInfo);
		}

		public boolean isSystemApp(ApplicationInfo pInfo) {
			// Tests only the FLAG_SYSTEM bit, so updated system apps that also carry other flags
			// still count as system apps.
			return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
		}

		public boolean isEmbedded(PackageInfo pInfo) {
			return isSystemApp(pInfo.applicationInfo);
		}

		/** The installed packages that are not system apps. */
		public String[] getInstalledPackages() {
			// Same result as getUserPackages.
			return getUserPackages();
		}
	}

	/**
	 * Keyed by process name. A process whose name is not a package name, such as one with a ":"
	 * suffix, fails getApplicationInfo and is left out.
	 */
	public class RunningApplications extends RefreshableDataCacher<String, ApplicationInfo> {
		private RunningApplications(Context context) {
			super(context);
		}

		@Override
		protected void onLoad() {
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
				try {
					String processName = processInfo.processName;
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(processName,
							PackageManager.GET_META_DATA);
					data.put(processName, applicationInfo);
				} catch (NameNotFoundException e) {
					// Continue
				}
			}
		}

		@Override
		protected Class<String> getKeyClass() {
			return String.class;
		}

	}

	/**
	 * Get the package info of the current package.
	 */
	public PackageInfo getCurrentPackageInfo() {
		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();
			// Flags of 0 request no extra sections. Any failure is logged and gives null.
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			return packageInfo;
		} catch (Exception e) {
			LogUtils.logError(e);
			return null;
		}
	}

	/**
	 * @param packageName
	 * @return the package info with meta data, or null if it cannot be read
	 */
	public PackageInfo getPackageInfo2(String packageName) {
		try {
			// Unlike getCurrentPackageInfo, failures are not logged.
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			return packageInfo;
		} catch (Exception e) {
			return null;
		}
	}

	public Boolean installApk(File apkFile, long timeoutMillis) {
		// Blocks through the activity helper for at most timeoutMillis.
		return InstallApplicationActivity.installAndWait(context, apkFile, timeoutMillis);
	}

	public Boolean uninstallPackage(String packageName, long timeoutMillis) {
		// Blocks through the activity helper for at most timeoutMillis.
		return UninstallApplicationActivity.uninstallAndWait(context, packageName, timeoutMillis);
	}

	@Override
	protected void onReset() {
		// Clears both caches before loading so they start from an empty state.
		installedApps.resetState();
		runningApps.resetState();
	}

	@Override
	protected void onLoad() {
		installedApps.reload();
		runningApps.reload();
	}

	public boolean isInstalled(String packageName) {
		try {
			// Same check as isPackageInstalled, but uses the PackageManager held in the field.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}
}
