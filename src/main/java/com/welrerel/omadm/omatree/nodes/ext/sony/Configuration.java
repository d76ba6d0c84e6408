/*
 * Exposes the Sony enterprise configuration manager as an OMA DM tree node, mapping paths under
 * the manager's prefix to ConfigurationSubFeature objects. AddNode stages one attribute per call
 * on the sub-feature for the item's trunk path. ExecuteNode later applies and clears those
 * attributes, so a run of Adds must be followed by an Execute on the sub-feature path. DeleteNode
 * removes an object, with extra uninstall handling for application sub-features, and GetNode reads
 * values at three path depths. Results are status codes: 200 success, 401 failed operation, 405
 * path not handled, with 500 and 539 for application deletes.
 */
package com.welrerel.omadm.omatree.nodes.ext.sony;

import android.content.Context;

import com.android.easyapi.device.functions.Applications;
import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.utils.LogUtils;
import com.quavarel.sony.ConfigurationManager;
import com.quavarel.sony.utils.configurationmanager.ConfigurationSubFeature;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.db.ApplicationtoUninstallDB;
import com.welrerel.omadm.db.UninstallAppInfo;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.omatree.nodes.ext.Apps;
import com.welrerel.omadm.receivers.ApplicationsReceiver;
import com.welrerel.omadm.sony.R;

import java.util.Locale;
import java.util.Random;

public class Configuration extends OmaTreeNode {
	
	private String TAG = Configuration.class.getSimpleName();
	private String Path_All_Supported_Nodes;
	/**
	 * Stays null when the constructor cannot obtain the manager, for example when the Sony classes
	 * are absent; GetNode checks for this and returns null.
	 */
	private ConfigurationManager sonyConfigurationManager;
	private DeviceAdminController admin;

	public Configuration(Context context, OmaTreeEngine engine) {
		super(context, engine);
		try {
			// The admin receiver class is set before getComponent() is read, because that
			// component is passed to ConfigurationManager.getInstance.
			this.admin = engine.getFunction(DeviceAdminController.class);
			admin.setAdminClass(DeviceAdminReceiver.class);
			this.sonyConfigurationManager = ConfigurationManager
					.getInstance(context, admin.getComponent());
			this.Path_All_Supported_Nodes = this.sonyConfigurationManager
					.getPathPrefix();
			System.out
					.println("Path of all supported nodes is:"
							+ this.Path_All_Supported_Nodes);
		} catch (ClassNotFoundException cnfe) {
			LogUtils.info(TAG,
					"There's no Sony Enterprise API probably on this device!",
					context);
			cnfe.printStackTrace();
		} catch (Exception e) {
			LogUtils.info(TAG, "error handling sonyConfigurationManager!", context);
			e.printStackTrace();
		}
	}

	@Override
	public void ClearCache() {

	}

	@Override
	public int AddNode(OmaTreeItem item) {
		LogUtils.info(TAG, "received URI:" + item.LocURI, context);
		String path = null;
		// Matching is case-insensitive through Locale.US lower-casing, so a URI that differs from
		// the prefix only in letter case is still accepted.
		if (item.LocURI.toLowerCase(Locale.US).startsWith(this.sonyConfigurationManager.getPathPrefix().toLowerCase(Locale.US))) {
			path = this.sonyConfigurationManager.getTrunkFromPath(item.LocURI);

			String leaf = this.sonyConfigurationManager.getLeafFromPath(item.LocURI);
			ConfigurationSubFeature subFeature = (ConfigurationSubFeature) this.sonyConfigurationManager
					.getSubFeatureForPath(path);

			if (subFeature != null) {
				LogUtils.info(TAG, "subfeature is different than null :)", context);
				// The value is only staged here, keyed by the path's leaf; nothing is applied
				// until ExecuteNode calls add() for the sub-feature's path. A 200 therefore
				// reports staging, not application.
				subFeature.addAttribute(leaf, item.Data);

				return 200;
			}
		}
		return 405;
	}

	/**
	 * Nothing is committed here; staged attributes are applied by ExecuteNode instead.
	 */
	@Override
	public void CommitAdd(OmaTreeItem item) {

	}

	@Override
	public int ReplaceNode(OmaTreeItem item) {

		// Replace is not supported for configuration nodes.
		return 405;
	}

	@Override
	public int ExecuteNode(String NodePath) {
		LogUtils.info(TAG, "in ExecuteNode(), path is:" + NodePath, context);
		// Unlike AddNode, the full path is used for the lookup, so Execute must target the
		// sub-feature path itself rather than one of its attribute leaves.
		if (NodePath.toLowerCase(Locale.US).startsWith(this.sonyConfigurationManager.getPathPrefix().toLowerCase(Locale.US))) {
			ConfigurationSubFeature subFeature = (ConfigurationSubFeature) this.sonyConfigurationManager
					.getSubFeatureForPath(NodePath);
			if (subFeature != null) {

				// add() applies the attributes staged by earlier AddNode calls, which are then
				// cleared whatever its result. A false result becomes 401.
				boolean executed = subFeature.add();
				subFeature.clearAttributes();
				LogUtils.info(
						TAG,
						"after calling add on the subfeature, received:"
								+ String.valueOf(executed), context);
				return executed ? 200 : 401;
			} else {
				LogUtils.info(TAG, "subFeature is null in Execute Node", context);
			}
		}
		return 405;
	}

	@Override
	public int DeleteNode(String NodePath) {
		
		// The trunk is computed before the prefix check; the sub-feature is looked up by the
		// trunk, while the leaf names the object to delete.
		String path = this.sonyConfigurationManager.getTrunkFromPath(NodePath);
		if (NodePath.toLowerCase(Locale.US).startsWith(this.sonyConfigurationManager.getPathPrefix().toLowerCase(Locale.US))) {
			ConfigurationSubFeature subFeature = (ConfigurationSubFeature) this.sonyConfigurationManager
					.getSubFeatureForPath(path);
			if (subFeature != null) {

				// The leaf is staged as the attribute idObjectToBeDeleted before remove() is
				// called.
				subFeature.addAttribute(
						"idObjectToBeDeleted",
						sonyConfigurationManager.getLeafFromPath(NodePath));
				// For application sub-features this stays true, so once the 500 and 539 checks
				// pass the result is 200, whether the package is gone or the uninstall is still
				// pending.
				boolean executed = true;
				// Application subfeatures are recognised by their class's simple name. For these,
				// an uninstalled package returns 500 and a system package returns 539, both before
				// remove() is called.
				if (subFeature.getClass().getSimpleName()
						.startsWith("Application")) {
					Applications apps = new Applications(context);
					String packageName = sonyConfigurationManager
							.getLeafFromPath(NodePath);
					if (!apps.isInstalled(packageName)) {
						return 500;
					}
					if (apps.installedApps.isSystemApp(packageName)) {
						return 539;
					}
					// The label is read before remove(), while the package is still installed, for
					// use in the notifications below.
					String appName = apps.getLabel(packageName);
					subFeature.remove();
					// wait before checking whether the application is still installed
					long sleepTime = 1000;
					// Example: if the package still shows as installed right after remove(), the
					// wait is 5000 ms; if it is already gone, the wait is 1000 ms.
					if (apps.isInstalled(packageName))
						sleepTime = 5 * 1000l;
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The installation state after the wait decides between reporting a finished
					// uninstall and recording a pending one.
					boolean installed = apps.isInstalled(packageName);
					LogUtils.info(TAG, "UNINSTALL OPERATION: " + (!installed),
							context);
					if (!installed) {
						// uninstall succeeded
						ApplicationsReceiver.showUninstalledNotification(
								context, appName);
					} else {
						// uninstall request was sent
						ApplicationsReceiver.handleUninstalledApplication(
								context, packageName);
						// notifying the client that uninstall process is in
						// progress
						int id = new Random().nextInt(Integer.MAX_VALUE);
						// The random id lies between 0 and Integer.MAX_VALUE - 1 and is stored
						// with the package name in ApplicationtoUninstallDB, so the notification
						// and the package are recorded together.
						Apps.notifyAppUninstallation(context,
								packageName,
								context.getString(R.string.app_uninstall_notif_ticker),
								context.getString(R.string.app_uninstall_notif_title),
								context.getString(R.string.app_uninstall_notif,
										appName), id);
						// store the notification_id
						ApplicationtoUninstallDB db = ApplicationtoUninstallDB
								.open(context);
						try {
							UninstallAppInfo info = new UninstallAppInfo();
							info.notification_id = id;
							// store packageName
							info.packageName = packageName;
							// store
							db.add(info);
						} finally {
							// close() runs in finally so the database is released even if add()
							// throws.
							if (db != null)
								db.close();
						}
					}

				} else {
					// Other sub-features report their own result; false becomes 401.
					executed = subFeature.remove();
				}
				return executed ? 200 : 401;
			} else {
				LogUtils.info(TAG, "subFeature is null in Delete Node", context);
			}
		}
		return 405;
	}

	@Override
	public OmaTreeItem GetNode(String path) throws Exception {
		// A missing manager makes this method return null, so the path is treated as not handled.
		if (this.sonyConfigurationManager == null) {
			LogUtils.info(TAG, "Sony Enterprise API is not installed",
					context);
			return null;
		}

		else {
			LogUtils.info(TAG, "path is:" + path.toLowerCase(Locale.US), context);
			LogUtils.info(
					TAG,
					"prefix path is:"
							+ this.sonyConfigurationManager.getPathPrefix()
									.toLowerCase(Locale.US), context);
			// Three depths are tried in order. First, the parent as a sub-feature, where path is
			// an item of it. Next, the grandparent as a sub-feature, where the parent is a type
			// and path is an attribute. Last, path as a leading part of the prefix.
			String parentPath = this.sonyConfigurationManager
					.getTrunkFromPath(path);
			String grandparentPath = this.sonyConfigurationManager
					.getTrunkFromPath(parentPath);

			OmaTreeItem ret = null;

			LogUtils.info(TAG, "phase0", context);

			if (this.sonyConfigurationManager.getSubFeatureForPath(parentPath) != null) {

				ConfigurationSubFeature subFeature = (ConfigurationSubFeature) this.sonyConfigurationManager
						.getSubFeatureForPath(parentPath);

				// Returns at once with the sub-feature's installed list as text; the value does
				// not depend on the leaf of path.
				return new OmaTreeItem(
						path,
						"node",
						null,
						"" + subFeature.getInstalledList());

			} else {
				LogUtils.info(TAG, "phase1", context);
				if (this.sonyConfigurationManager
						.getSubFeatureForPath(grandparentPath) != null) {

					ConfigurationSubFeature subFeature = (ConfigurationSubFeature) this.sonyConfigurationManager
							.getSubFeatureForPath(grandparentPath);
					String subfeatureType = this.sonyConfigurationManager
							.getLeafFromPath(parentPath);
					
					String attributeName = this.sonyConfigurationManager
							.getLeafFromPath(path);
					
					// The parent's leaf selects the type and the path's leaf selects the attribute
					// passed to get().
					return new OmaTreeItem(path, "node", null, subFeature
								.get(subfeatureType, attributeName));

				} else {
					LogUtils.info(TAG, "phase2", context);
					// prefix.startsWith(path) holds for the prefix itself and for any shorter
					// leading part of it, so reading the prefix or one of its ancestors lists the
					// supported sub-features.
					if (this.sonyConfigurationManager
							.getPathPrefix()
							.toLowerCase(Locale.US)
							.startsWith(path.toLowerCase(Locale.US))) {
						ret = new OmaTreeItem(
								path,
								"node",
								null,
								""
										+ this.sonyConfigurationManager
												.getSupportedSubFeaturesList());
					} else {
						LogUtils.info(TAG, "phase3", context);
						ret = null;
					}
				}
			}
			if (ret == null) {
				LogUtils.info(TAG, "Path cannot be treated by this class",
						context);
			}
			return ret;
		}
	}

}
