/*
 * Maps OMA DM Replace and Get requests onto Sony device-policy managers, each looked up from
 * DevicePoliciesManager by node path. ReplaceNode branches on the kind of manager: the application
 * manager takes an allowlist or denylist of packages, the packet filter manager takes a list of
 * hosts, and any other manager takes an integer that switches its restriction. GetNode reads the
 * disabled state, a supported flag or the list of supported restrictions, depending on the path's
 * leaf. Add, Execute and Delete always answer 405.
 */
package com.welrerel.omadm.omatree.nodes.ext.sony;

import android.content.Context;
import android.text.TextUtils;

import com.android.easyapi.device.functions.DeviceAdminController;
import com.android.easyapi.utils.LogUtils;
import com.quavarel.sony.DevicePoliciesManager;
import com.quavarel.sony.utils.devicepoliciesmanager.Manager;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.util.Locale;

public class DevicePolicies extends OmaTreeNode {
	private String TAG = DevicePolicies.class.getSimpleName();

	private String Path_All_Supported_Nodes;
	/**
	 * Null when the Sony classes or the manager could not be obtained; ReplaceNode then returns
	 * 405 and GetNode returns null.
	 */
	private DevicePoliciesManager sonyDpm;

	private DeviceAdminController admin;

	public DevicePolicies(Context context, OmaTreeEngine engine) {
		super(context, engine);
		try {
			this.admin = engine.getFunction(DeviceAdminController.class);
			admin.setAdminClass(DeviceAdminReceiver.class);
			this.sonyDpm = DevicePoliciesManager.getInstance(context,
					admin.getComponent());
			this.Path_All_Supported_Nodes = this.sonyDpm.getPathPrefix();
			System.out.println("Path of all supported nodes is:"
					+ this.Path_All_Supported_Nodes);
		} catch (ClassNotFoundException cnfe) {
			LogUtils.info(TAG,
					"There's no Sony Enterprise API probably on this device!",
					context);
			cnfe.printStackTrace();
		} catch (Exception e) {
			LogUtils.info(TAG, "error handling sonyDpm!", context);
			e.printStackTrace();
		}
	}

	@Override
	public void ClearCache() {
	}

	@Override
	public int AddNode(OmaTreeItem item) {
		return 405;
	}

	@Override
	public void CommitAdd(OmaTreeItem item) {

	}

	@Override
	public int ReplaceNode(OmaTreeItem item) {
		if (this.sonyDpm == null) {
			LogUtils.info(TAG, "sonyDpm is null", context);
			return 405;
		} else {
			String path = item.LocURI;
			Manager manager = this.sonyDpm.getManagerForPath(path);
			LogUtils.info(TAG, "will see if is application manager", context);
			if (this.sonyDpm.isApplicationManagerForPath(path)) {
				LogUtils.info(TAG, "it is application manager", context);
				// Data has the form operation:packages, and the operation is the text before the
				// first colon. Data without a colon makes substring(0, -1) throw
				// StringIndexOutOfBoundsException, which is not caught here.
				String operation = item.Data.substring(0,
						item.Data.indexOf(":"));
				String apps = item.Data.substring(item.Data.indexOf(":") + 1);
				if (isWhitelist(operation)) {
					String blocked = "";

					LogUtils.info(TAG, "is whitelist!", context);

					// Example: apps "a,b&&block:c" yields apps "a,b" and blocked "c", so enable
					// receives [a, b] and [c].
					int x = apps.indexOf("&&block:");
					if (x != -1) {
						blocked = apps.substring(x + "&&block:".length());
						apps = apps.substring(0, x);
						apps.split(",");
						// in this case, we get a new substring with
						// the blocked applications listed after
						// block:
					}
					// With no block part, blocked stays empty, and "".split(",") yields one empty
					// string, so enable receives a one-element array holding "".
					return (manager.enable(apps.split(","),
							blocked.split(",")) ? 200 : 401);

				} else if (isBlacklist(operation)) {
					// blacklist !
					LogUtils.info(TAG, "is blacklist!", context);
					LogUtils.info(
							TAG,
							"operation is:" + operation
									+ " and packages are:" + apps, context);

					try {
						// Each comma-separated package is passed to disable(); a
						// ClassNotFoundException thrown by it becomes 401.
						return (manager.disable(apps.split(",")) ? 200
								: 401);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						return 401;
					}
				} else {
					// Operations matching neither prefix are rejected.
					return 401;
				}
			} else if (this.sonyDpm.isPacketFilterManagerForPath(path)) {
				LogUtils.info(TAG, "it is Packet filter manager", context);
				String[] hosts = null;
				// A null Data passes a null hosts array to disable().
				if (item.Data != null)
					hosts = item.Data.split(",");
				try {
					return (manager.disable(hosts) ? 200 : 401);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return 401;
				}

			} else {
				boolean enable;
				// Integer.parseInt throws NumberFormatException on non-numeric Data; 1 maps to
				// true and every other integer maps to false.
				if (Integer.parseInt(item.Data) == 1)
					enable = true;
				else
					enable = false;
				LogUtils.debug(TAG, "shouldDisable=" + enable, context);
				if (manager != null) {
					// The flag is handed to disable(), so 1 means restrict, which matches GetNode
					// reporting 1 for a disabled feature.
					return manager.disable(enable) ? 200 : 401;
				} else {
					LogUtils.info(TAG, "Didn't find a manager!!!!", context);
					return 405;
				}
			}
		}

	}

	private boolean isWhitelist(String payload) {
		// Case-insensitive prefix test: "AllowList" matches, and so does any longer word that
		// starts with allowlist.
		if (payload.toLowerCase(Locale.US).startsWith("allowlist"))
			return true;
		return false;
	}

	private boolean isBlacklist(String payload) {
		if (payload.toLowerCase(Locale.US).startsWith("denylist"))
			return true;
		return false;
	}

	@Override
	public OmaTreeItem GetNode(String path) throws Exception {
		OmaTreeItem ret = null;
		if (this.sonyDpm == null) {
			LogUtils.info(TAG, "Sony Enterprise API is not installed",
					context);
			return null;
		}

		else {
			String query = this.sonyDpm.getLeafFromPath(path);

			// A leaf that starts with the disable prefix but does not end with the is-supported
			// suffix reads the current state; the suffix check leaves is-supported queries to the
			// next branch.
			if ((query.toLowerCase(Locale.US).startsWith(
					this.sonyDpm.getPrefixDisable().toLowerCase(Locale.US)))
					&& !query.toLowerCase(Locale.US).endsWith(
							this.sonyDpm.getSuffixIsSupported().toLowerCase(Locale.US))
					&& (this.sonyDpm.getManagerForPath(path) != null)) {
				if (this.sonyDpm.isPacketFilterManagerForPath(path)) {
					String[] ret1 = this.sonyDpm.getManagerForPath(path)
							.getDisabled();
					// Packet filter state is the disabled host list joined with CRLF, or an empty
					// string when the manager returns null.
					ret = new OmaTreeItem(path, "node", null, ret1 != null ? TextUtils
							.join("\r\n", ret1) : "");
				} else {
					// 1: feature disabled
					ret = new OmaTreeItem(
							path,
							"node",
							null,
							(""
									+ ((this.sonyDpm.getManagerForPath(path)
											.isDisabled()) ? 1 : 0)));
				}
			} else {
				// Is-supported leaves answer 1 or 0 from isFeatureSupported.
				if ((query.toLowerCase(Locale.US).endsWith(this.sonyDpm
						.getSuffixIsSupported().toLowerCase(Locale.US)))
						&& (this.sonyDpm.getManagerForPath(path) != null)) {

					ret = new OmaTreeItem(
							path,
							"node",
							null,
							""
									+ ((this.sonyDpm.getManagerForPath(path)
											.isFeatureSupported()) ? 1 : 0));
				} else {
					// Only a path that is the prefix, or a leading part of it, lists the supported
					// restrictions; any other path is not handled.
					if (this.sonyDpm
							.getPathPrefix()
							.toLowerCase(Locale.US)
							.startsWith(path.toLowerCase(Locale.US))) {
						ret = new OmaTreeItem(
								path,
								"node",
								null,
								""
										+ this.sonyDpm
												.getSupportedRestrictionsList());
					} else
						ret = null;
				}
			}

			if (ret == null) {
				LogUtils.info(TAG, "Path cannot be treated by this class",
						context);
			}
			return ret;
		}
	}

	@Override
	public int ExecuteNode(String path) {
		return 405;

	}

	@Override
	public int DeleteNode(String URI) {
		return 405;
	}

}
