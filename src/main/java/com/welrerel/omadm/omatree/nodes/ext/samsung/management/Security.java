/*
 * Exposes three device-policy switches as leaves that read "1" when enabled and "0" otherwise, and
 * lets Replace turn them on or off. The two encryption switches are backed by the security policy
 * manager and admin removal by the top-level policy manager, both obtained once in the
 * constructor. Add, Delete and Execute return 405, while CommitAdd and ClearCache do nothing.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.management;

import android.content.Context;

import com.android.easyapi.device.functions.SamsungPolicyManager;
import com.android.easyapi.device.functions.SecurityPolicyManager;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Security extends OmaTreeNode {

	private static final String Path_AllowInternalStorageEncryption = 
			"./Ext/Samsung/Management/Security/AllowInternalStorageEncryption";

	private static final String Path_AllowExternalStorageEncryption = 
			"./Ext/Samsung/Management/Security/AllowExternalStorageEncryption";

	private static final String Path_AllowAdminRemove = 
			"./Ext/Samsung/Management/Security/AllowAdminRemove";

	private SamsungPolicyManager mSamsungPolicyManager;
	private SecurityPolicyManager mSecurityPolicyManager;

	public Security(Context context, OmaTreeEngine engine) {
		
		super(context, engine);
		
		// Fetched first because the security manager below is obtained from this top-level one.
		mSamsungPolicyManager = 
				SamsungPolicyManager.getInstance(context);
		
		mSecurityPolicyManager = 
				mSamsungPolicyManager.getSecurityPolicyManager();
	}

	@Override
	public int AddNode(OmaTreeItem REFitem) {
		return 405;
	}

	@Override
	public void ClearCache() {
	}

	@Override
	public void CommitAdd(OmaTreeItem REFitem) {
	}

	@Override
	public int DeleteNode(String locURI) {
		return 405;
	}

	@Override
	public int ExecuteNode(String locURI) {
		return 405;
	}

	@Override
	public OmaTreeItem GetNode(String locURI)  {
		
		// Only the three exact paths answer; any other path gives null.
		if (Path_AllowInternalStorageEncryption.equals(locURI)) {
			return new OmaTreeItem(locURI, "chr", null, 
					mSecurityPolicyManager.isInternalStorageEncryptionEnabled() ? "1" : "0");
		}

		if (Path_AllowExternalStorageEncryption.equals(locURI)) {
			return new OmaTreeItem(locURI, "chr", null, 
					mSecurityPolicyManager.isExternalStorageEncryptionEnabled() ? "1" : "0");
		}

		if (Path_AllowAdminRemove.equals(locURI)) {
			return new OmaTreeItem(locURI, "chr", null, 
					mSamsungPolicyManager.isAdminRemoveEnabled() ? "1" : "0");
		}
		
		return null;
	}

	@Override
	public int ReplaceNode(OmaTreeItem REFitem) {

		// Data is parsed before the path is matched, so non-numeric or null data throws
		// NumberFormatException whatever the path; "1" enables and any other number, such as "0",
		// disables.
		boolean enable = Integer.parseInt(REFitem.Data) == 1;
		
		if (REFitem.LocURI.equals(Path_AllowExternalStorageEncryption)) {
			
			// The encryption setters report nothing back, so these two leaves always answer 200.
			mSecurityPolicyManager.setExternalStorageEncryption(enable);
			return 200;
			
		} else if (REFitem.LocURI.equals(Path_AllowInternalStorageEncryption)) {
			
			mSecurityPolicyManager.setInternalStorageEncryption(enable);
			return 200;

		} else if (REFitem.LocURI.equals(Path_AllowAdminRemove)) {
			
			// Admin removal answers 401 when the manager returns false.
			return mSamsungPolicyManager.setAdminRemoveEnabled(enable) ? 200 : 401;
		}
		
		return 405;
	}
}
