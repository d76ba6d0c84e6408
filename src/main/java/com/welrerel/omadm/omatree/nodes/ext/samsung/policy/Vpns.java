/*
 * Maps an OMA DM subtree onto Knox VPN profile administration. Add commands build one pending
 * VpnAdminProfile, an Execute on the root creates it through the VPN policy adapter, and Get reads
 * existing profiles back field by field. The pending profile and the last created name are static,
 * so every instance shares them until ClearCache resets them. Calls must come in order: an Add on
 * the root first, then Adds on the leaves, then Execute on the root.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;
import android.text.TextUtils;

import com.android.easyapi.device.functions.SamsungPolicyManager;
import com.android.easyapi.device.functions.VpnPolicyAdapter;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;

import java.util.Arrays;
import java.util.List;

public class Vpns extends OmaTreeNode {
	private static final String TAG = "Vpns";

	private static final String Path_Vpns = "./Ext/Samsung/Policy/Vpns";

	private static final String ProfileName = "ProfileName";
	private static final String ServerName = "ServerName";
	private static final String Id = "Id";
	private static final String VpnType = "VpnType";
    private static final String UserName = "UserName";
	private static final String UserPassword = "UserPassword";
	private static final String L2tpSecret = "L2tpSecret";
	private static final String L2tpSecretEnable = "L2tpSecretEnable";
	private static final String IpsecPreSharedKey = "IpsecPreSharedKey";
	
	private static final String LastAddedProfile = "LastAddedProfile";

	private VpnPolicyAdapter vpnPolicyManager = null;

	/**
	 * Set only by a successful Execute and reported by GET on ".../Vpns/LastAddedProfile"; a
	 * failed create or ClearCache sets it back to an empty string.
	 */
	private static String lastCreatedProfileName = "";

	/**
	 * Profile under construction. An Add on the root replaces it, and Adds on the leaves fill it
	 * in.
	 */
	private static VpnAdminProfile vpnProfile;

	Vpns(Context ctx, OmaTreeEngine omaTreeEngine) {
		super(ctx, omaTreeEngine);
		vpnPolicyManager =  SamsungPolicyManager.getInstance(ctx).getVpnPolicy();
	}
	
	@Override
	public int AddNode(OmaTreeItem omaTreeItem) {
		// An Add on the root starts a fresh profile and discards any fields set earlier, so it
		// must come before the leaf Adds.
		if (omaTreeItem.LocURI.equals(Path_Vpns)) {
			vpnProfile = new VpnAdminProfile();
			return 200;
		}

		if (omaTreeItem.LocURI.startsWith(Path_Vpns)) {
			// Strips the root and the following slash, so ".../Vpns/ServerName" gives split[0] =
			// "ServerName"; only that first segment picks the field.
			String[] split = omaTreeItem.LocURI.substring(Path_Vpns.length() + 1).split("/");

			LogUtils.debug(TAG, "Add: " + split[0] + " = " + loggable(split[0], omaTreeItem.Data), context);
			
			if (split[0].equals(ProfileName)) {
				vpnProfile.profileName = omaTreeItem.Data;
				
			} else if (split[0].equals(ServerName)) {
				vpnProfile.serverName = omaTreeItem.Data;
				
			} else if(split[0].equals(VpnType)) {
				vpnProfile.vpnType = omaTreeItem.Data;
				
			} else if (split[0].equals(UserName)){
				vpnProfile.userName = omaTreeItem.Data;
				
			} else if (split[0].equals(UserPassword)) {
				vpnProfile.userPassword = omaTreeItem.Data;
				
			} else if (split[0].equals(L2tpSecretEnable)) {
			    // accepted, but not applied to the profile
			    LogUtils.info("L2TP thing requested", "We accepted it but did nothing btw", context);
				
			} else if (split[0].equals(L2tpSecret)) {
				vpnProfile.l2tpSecret = omaTreeItem.Data;
				
			} else if (split[0].equals(IpsecPreSharedKey)) {
				vpnProfile.ipsecPreSharedKey = omaTreeItem.Data;
				
			}else {
				// An unknown leaf name leaves the profile untouched and answers 401.
				return 401;
			}

			return 200;
		}
		// Any URI outside this subtree is refused with 405.
		return 405;
	}

	@Override
	public void ClearCache() {
		vpnProfile = null;
		lastCreatedProfileName = "";
	}

	@Override
	public void CommitAdd(OmaTreeItem omaTreeItem) {

	}
	
	@Override
	public int ReplaceNode(OmaTreeItem omaTreeItem) {
		return 405;
	}

	@Override
	public int DeleteNode(String uri) {
		// The trailing slash keeps the root itself from matching. Only a one-segment URI such as
		// ".../Vpns/Work" deletes a profile (here "Work"); deeper URIs fall through to 405.
		if (uri.startsWith(Path_Vpns + "/")) {
			String[] split = uri.substring(Path_Vpns.length() + 1).split("/");

			if (split.length == 1) {
				String profileName = split[0];

				vpnPolicyManager.deleteProfile(profileName);
				
				LogUtils.debug(TAG, "Delete: " + profileName, context);

				return 200;
			}
		}

		return 405;
	}
	
	@Override
	public int ExecuteNode(String uri) {

		if (uri.equals(Path_Vpns)) {
			// Knox may throw a SecurityException when creating the profile
			try {
				// Creates whatever the preceding Adds put into the shared profile.
				boolean result = vpnPolicyManager.createProfile(vpnProfile);

				LogUtils.debug(TAG, "Execute: Profile Create: " + result, context);
				
				if (result) {
					lastCreatedProfileName = vpnProfile.profileName;

					return 200;
				}
				lastCreatedProfileName = "";
				return 401;
			} catch (SecurityException e) {
				LogUtils.error(TAG, "Exception: " + e);
				// A SecurityException answers 500 and leaves lastCreatedProfileName as it was.
				return 500;
			}
			
		}

		return 405;
	}

	@Override
	public OmaTreeItem GetNode(String uri) throws Exception {

		if (uri.equals(Path_Vpns)) {
			try{
				// The root read lists profile names, each followed by CRLF, so {"A","B"} gives
				// "A\r\nB\r\n"; a null list gives an empty string.
				String[] profileNames = vpnPolicyManager.getVpnList();

				if (profileNames == null) {
					return new OmaTreeItem(uri, "chr", null, "");
				} else {
					StringBuilder result = new StringBuilder();

					for (String p : profileNames) {
						result.append(p + "\r\n");
					}
					
					LogUtils.debug(TAG, "GET: ProfileNames: " + result.toString().toLowerCase(), context);
					
					return new OmaTreeItem(uri, "chr", null, result.toString());
				}
			}catch(SecurityException e){
				LogUtils.error(TAG, "Exception: " + e);
				// On a SecurityException the caller gets null instead of an item.
				return null;
			}
		}
		
		if (uri.startsWith(Path_Vpns)) {
			String[] split = uri.substring(Path_Vpns.length() + 1).split("/");

			// A single segment is either LastAddedProfile or a profile name. For a profile name,
			// the reply lists its readable leaves joined by "/", such as
			// "Id/ServerName/VpnType/...".
			if (split.length == 1) {
				if (split[0].equals(LastAddedProfile)) {
					return new OmaTreeItem(uri, "chr", null, lastCreatedProfileName);
				}

				String[] strings = new String[] { Id, ServerName,
						VpnType,UserName,
						UserPassword,
						L2tpSecret,
						L2tpSecretEnable,
						IpsecPreSharedKey,
						};
				List<String> nodeItems = Arrays.asList(strings);

				return new OmaTreeItem(uri, "chr", null,
						TextUtils.join("/", nodeItems));
			} else {
				// With two or more segments, the first is the profile name and the second picks
				// the getter. An unrecognised leaf keeps the empty value, and later segments are
				// ignored.
				String profileName = split[0];
				String value = "";

				if (split[1].equals(Id)) {
					value = vpnPolicyManager.getId(profileName);
					
				} else if (split[1].equals(ServerName)) {
					value = vpnPolicyManager.getServerName(profileName);
					
				} else if (split[1].equals(VpnType)) {
					value = vpnPolicyManager.getType(profileName);
					
				} else if (split[1].equals(UserName)){
					value = vpnPolicyManager.getUserName(profileName);
					
				} else if (split[1].equals(UserPassword)) {
					value = vpnPolicyManager.getUserPassword(profileName);
					
				} else if (split[1].equals(L2tpSecret)) {
					value = vpnPolicyManager.getL2TPSecret(profileName);
					
				} else if (split[1].equals(L2tpSecretEnable)) {
					// The boolean is reported as "1" or "0".
					value = vpnPolicyManager.hasL2tpSecret(profileName) ? "1" : "0";
					
				} else if (split[1].equals(IpsecPreSharedKey)) {
					value = vpnPolicyManager.getIPSecPreSharedKey(profileName);
				}
				
				LogUtils.debug(TAG, "GET: " + split[1] + " = " + loggable(split[1], value), context);

				return new OmaTreeItem(uri, "chr", null, value);
			}
		}

		return null;
	}

	// Secret values are masked in log output
	private static String loggable(String name, String value) {
		// Any other name, including an unknown one, passes its value through unchanged.
		if (UserPassword.equals(name) || L2tpSecret.equals(name) || IpsecPreSharedKey.equals(name)) {
			return "***";
		}
		return value;
	}
}
