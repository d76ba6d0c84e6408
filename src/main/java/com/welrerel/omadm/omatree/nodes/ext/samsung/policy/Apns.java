/*
 * Maps the APN subtree to the device's APN list through an ApnSettingsAdapter taken from the
 * policy manager. Creating an APN spans several calls: AddNode on an APN's own node starts a fresh
 * draft, AddNode on each leaf below it fills one field, and CommitAdd on the APN node sets
 * defaults, creates the APN and records the new id. Policy builds a new instance for every call,
 * so the draft and last id live in static fields, which ClearCache resets. GetNode lists stored
 * ids, reports LastAddedId and PreferredApn and reads fields of a stored APN; DeleteNode removes
 * one by id and ExecuteNode picks the preferred APN.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;
import android.text.TextUtils;

import com.android.easyapi.device.functions.ApnSettingsAdapter;
import com.android.easyapi.device.functions.SamsungPolicyManager;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.samsung.android.knox.net.apn.ApnSettings;

import java.util.List;

public class Apns extends OmaTreeNode {

	public static final  String TAG = "Apns";
	public static final  String Path_Apns = "./Ext/Samsung/Policy/Apns";
    /**
     * The pending draft, shared by all instances; null until an APN-level AddNode and again after
     * ClearCache, and kept after a commit until the next draft replaces it.
     */
    private static 		 ApnSettings apnSettings;
    private ApnSettingsAdapter  apnSettingsPolicyManager;

	/**
	 * Id of the last APN created since ClearCache; a failed creation keeps the earlier value, and
	 * -1 means none.
	 */
	private static long lastId = -1;

    /**
     * Segment names matched against the path; ID can only be read, since AddNode has no case for
     * it.
     */
    private static final String LastAddedId = "LastAddedId";
    private static final String PreferredApn = "PreferredApn";
	private static final String ApnName = "ApnName";
	private static final String AuthType = "AuthType";
	private static final String _ID = "ID";
	private static final String Mcc = "Mcc";
	private static final String Mnc = "Mnc";
	private static final String Port = "Port";
	private static final String Name = "Name";
	private static final String Password = "Password";
	private static final String Proxy = "Proxy";
	private static final String Server = "Server";
	private static final String MmsPort = "MmsPort";
	private static final String MmsProxy = "MmsProxy";
	private static final String Mmsc = "Mmsc"; //Mms Url
	private static final String Type = "Type";
	private static final String UserName = "UserName";

	public Apns(Context context, OmaTreeEngine engine) {
		
		super(context, engine);
		apnSettingsPolicyManager = SamsungPolicyManager.getInstance(context).getApnSettingsPolicyManager();
	}

	/**
	 * Paths are read relative to the base: ".../Apns/new1" gives ["new1"] and starts a draft,
	 * while ".../Apns/new1/Mcc" gives ["new1", "Mcc"] and sets the draft's mcc; the first segment
	 * is only a label and is never compared with anything.
	 */
	@Override
	public int AddNode(OmaTreeItem REFitem) {

		if (REFitem.LocURI.startsWith(Path_Apns)) {
			// skip the base path and the slash after it
			String[] levels = REFitem.LocURI.substring(Path_Apns.length() + 1).split("/");
			
			// A new draft discards the fields of any earlier uncommitted one.
			if (levels.length == 1) {
				apnSettings = new ApnSettings();
				LogUtils.debug(TAG, "ADD: New APN" , context);
				return 200;
			}

			String value = REFitem.Data;

			// Segments after the second are ignored, so ".../new1/Mcc/x" still sets mcc.
			LogUtils.debug(TAG, "ADD: " + levels[1] + " = " + value , context);

			switch (levels[1]) {
			case ApnName:
				apnSettings.apn = value;

				break;

			case Name:
				apnSettings.name = value;

				break;

			// AuthType and Port are parsed as ints, so non-numeric data throws
			// NumberFormatException out of AddNode.
			case AuthType:
				apnSettings.authType = Integer.parseInt(value);

				break;

			case Mcc:
				apnSettings.mcc = value;

				break;

			case Mnc:
				apnSettings.mnc = value;

				break;

			case MmsPort:
				apnSettings.mmsPort = value;

				break;

			case MmsProxy:
				apnSettings.mmsProxy = value;

				break;

			case Mmsc:
				apnSettings.mmsc = value;

				break;

			case Password:
				apnSettings.password = value;

				break;

			case Port:
				apnSettings.port = Integer.parseInt(value);

				break;

			case Proxy:
				apnSettings.proxy = value;

				break;

			case Server:
				apnSettings.server = value;

				break;

			case Type:
				apnSettings.type = value;

				break;

			case UserName:
				apnSettings.user = value;

				break;

				// Unknown leaf names, including ID, return 401 and leave the draft unchanged.
				default:
					return 401;
			}

			return 200;
		}

		return 405;
	}

	/**
	 * Resets both static fields, so a later LastAddedId read gives "-1".
	 */
	@Override
	public void ClearCache() {
		apnSettings = null;
		lastId = -1;
	}

	/**
	 * Runs for each committed path under the base, leaf or APN node, and each run applies the
	 * protocol and name defaults to the draft; only the APN node itself creates the APN.
	 */
	@Override
	public void CommitAdd(OmaTreeItem REFitem) {

		LogUtils.debug("COMMIT", "item.locURI: " + REFitem.LocURI + "-> " + REFitem.LocURI.startsWith(Path_Apns), context);

		if (REFitem.LocURI.startsWith(Path_Apns)) {
			String[] levels = REFitem.LocURI.substring(Path_Apns.length() + 1).split("/");

			apnSettings.protocol = "IP";
			apnSettings.roamingProtocol = "IP";

			// Whichever of apn and name was given fills the other, e.g. only ApnName "internet"
			// makes name "internet" too; if neither was given, both stay null.
			if (apnSettings.apn == null && apnSettings.name != null)
				apnSettings.apn = apnSettings.name;

			if (apnSettings.name == null && apnSettings.apn != null)
				apnSettings.name = apnSettings.apn;

			if (levels.length == 1) {
				// mmsc is overwritten with a fixed URL, replacing any Mmsc value added earlier.
				apnSettings.mmsc = "http://mms.msg.eg.t-mobile.com/mms/wapenc";

				// Logging has its own try, so an error while logging still lets creation go ahead;
				// the password appears only masked.
				try {
				LogUtils.info(TAG, "APN apn: " + apnSettings.apn , context);
				LogUtils.info(TAG, "APN authType: " + apnSettings.authType, context);
				LogUtils.info(TAG, "APN id: " + apnSettings.id , context);
				LogUtils.info(TAG, "APN mcc: " + apnSettings.mcc , context);
				LogUtils.info(TAG, "APN mmsPort: " + apnSettings.mmsPort , context);
				LogUtils.info(TAG, "APN mmsProxy: " + apnSettings.mmsProxy , context);
				LogUtils.info(TAG, "APN mmsc: " + apnSettings.mmsc , context);
				LogUtils.info(TAG, "APN mnc: " + apnSettings.mnc , context);
				LogUtils.info(TAG, "APN name: " + apnSettings.name , context);
				LogUtils.info(TAG, "APN password: " + (apnSettings.password == null ? null : "***") , context);
				LogUtils.info(TAG, "APN protocol: " + apnSettings.protocol , context);
				LogUtils.info(TAG, "APN proxy: " + apnSettings.proxy , context);
				LogUtils.info(TAG, "APN roamingProtocol: " + apnSettings.roamingProtocol , context);
				LogUtils.info(TAG, "APN server: " + apnSettings.server , context);
				LogUtils.info(TAG, "APN type: " + apnSettings.type , context);
				LogUtils.info(TAG, "APN user: " + apnSettings.user , context);
				}catch(Exception ex){
					LogUtils.info("Exception APNs", "Error logging field: " , context);
				}

				// A result of -1 is treated as failure and leaves lastId as it was.
				long ret = apnSettingsPolicyManager.createApnSettings(apnSettings);
				if (ret != -1) {
					lastId = ret;
					LogUtils.log(TAG, "COMMIT: APN created" );
				} else
					LogUtils.log(TAG, "COMMIT: APN creation failed" );

				LogUtils.debug(TAG, "LastId: " + lastId, context);
			}
		}
	}

	@Override
	public int DeleteNode(String locURI) {

		// Needs a slash after the base and then exactly one segment: ".../Apns/12" deletes APN 12
		// and returns 200 or 401 by the adapter's result, while ".../Apns/12/Name" gets 405; a
		// non-numeric id throws NumberFormatException.
		if (locURI.startsWith(Path_Apns + "/")) {
			String[] levels = locURI.substring(Path_Apns.length() + 1).split("/");

			if (levels.length == 1) {
				Long apnId = Long.parseLong(levels[0]);
				
				boolean ret = apnSettingsPolicyManager.deleteApn(apnId);
				LogUtils.debug(TAG, "DELETE: Apn id = " + apnId + ", ret = " + ret, context);

				return ret ? 200 : 401;
			}
		}

		return 405;
	}

	@Override
	public int ExecuteNode(String locURI) {

		// Only ".../Apns/PreferredApn/<id>" can be executed, e.g. ".../PreferredApn/7" makes APN 7
		// preferred, answering 200 on success and 401 on failure.
		if (locURI.startsWith(Path_Apns)) {
			String[] levels = locURI.substring(Path_Apns.length() + 1).split("/");
			
			if (levels.length == 2 && levels[0].equals(PreferredApn)) {
				
				long apnId = Long.parseLong(levels[1]);
		
				boolean ret = apnSettingsPolicyManager.setPreferredApn(apnId);

				if (ret) {
					LogUtils.debug(TAG, "EXECUTE: Preferred APN has been set, ID: " + apnId, context);
					return 200;
				} else {
					LogUtils.info(TAG, "EXECUTE: Failed to set Preferred Apn, ID: " + apnId, context);
					return 401;
				}
			}
		}

		return 405;
	}

	@Override
	public OmaTreeItem GetNode(String locURI) throws Exception {


		LogUtils.debug(TAG,"before", context);

		// The root's data is every stored id with a "/" before it, e.g. ids 3 and 5 give "/3/5"; a
		// null or empty list gives "".
		if (locURI.equals(Path_Apns)) {
			LogUtils.debug(TAG,"after", context);

			String nodes = "";
			List<ApnSettings> lst = apnSettingsPolicyManager.getApnList();

			if(lst!= null){
				LogUtils.debug(TAG,"size: "+lst.size(), context);

			}else LogUtils.debug(TAG,"list is null", context);
			if (lst != null && lst.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < lst.size(); i++) {
					ApnSettings oi = lst.get(i);
					sb.append("/" + oi.id);


					try {LogUtils.debug(TAG, "APn id: " + oi.id, context);
					LogUtils.info(TAG, "Get APN apn: " + oi.apn , context);
					LogUtils.info(TAG, "Get APN authType: " + oi.authType, context);
					LogUtils.info(TAG, "Get APN id: " + oi.id , context);
					LogUtils.info(TAG, "Get APN mcc: " + oi.mcc , context);
					LogUtils.info(TAG, "Get APN mmsPort: " + oi.mmsPort , context);
					LogUtils.info(TAG, "Get APN mmsProxy: " + oi.mmsProxy , context);
					LogUtils.info(TAG, "Get APN mmsc: " + oi.mmsc , context);
					LogUtils.info(TAG, "Get APN mnc: " + oi.mnc , context);
					LogUtils.info(TAG, "Get APN name: " + oi.name , context);
					LogUtils.info(TAG, "Get APN password: " + (oi.password == null ? null : "***") , context);
					LogUtils.info(TAG, "Get APN protocol: " + oi.protocol , context);
					LogUtils.info(TAG, "Get APN proxy: " + oi.proxy , context);
					LogUtils.info(TAG, "Get APN port: " + oi.port , context);
					LogUtils.info(TAG, "Get APN roamingProtocol: " + oi.roamingProtocol , context);
					LogUtils.info(TAG, "Get APN server: " + oi.server , context);
					LogUtils.info(TAG, "Get APN type: " + oi.type , context);
					LogUtils.info(TAG, "Get APN user: " + oi.user , context);
					}catch(Exception ex){
						LogUtils.info("Exception APNs", "Error logging field: " , context);
					}

				}
				nodes = sb.toString();
			}
			LogUtils.debug(TAG, "GET: Apns:" + nodes , context);
			return new OmaTreeItem(locURI, "node", null, nodes);
		} else if (locURI.startsWith(Path_Apns)) {
			String[] levels = locURI.substring(Path_Apns.length() + 1).split("/");

			// Named children are checked before any id is parsed, so "LastAddedId" and
			// "PreferredApn" never reach Long.parseLong.
			if (levels[0].equals(LastAddedId)) {
				return new OmaTreeItem(locURI, "node", null, lastId + "");
			} else if (levels[0].equals(PreferredApn)) {

				// The value reported is -1 when the adapter returns no preferred APN.
				ApnSettings settings = apnSettingsPolicyManager.getPreferredApnSettings();

				long apnId = -1;
				if (settings != null) {
					apnId = settings.id;
				}

				LogUtils.debug(TAG, "GET: Preferred Apn: " + apnId, context);

				return new OmaTreeItem(locURI, "node", null, ""
						+ apnId);
			} else if (levels.length == 1) {
				return new OmaTreeItem(locURI, "node", null, TextUtils.join("/", new String[]{ApnName, AuthType, _ID, Mcc, MmsPort
				, MmsProxy, Mmsc, Mnc, Name, Password, Port, Server, Proxy, Type, UserName}));
			} else {
				// For ".../Apns/3/Mcc" the first segment gives id 3 and the second picks the field
				// returned.
				Long apnId = Long.parseLong(levels[0]);
				ApnSettings apnSettings = apnSettingsPolicyManager.getApnSettings(apnId);
				LogUtils.debug(TAG, "GET: " + levels[1] + " = apn:" + apnSettings.apn + ", autype:" + apnSettings.authType + ", mcc:" + apnSettings.mcc + ", mmsport:"+ apnSettings.mmsPort + " , mmsproxy:"+apnSettings.mmsProxy+", mmsc:"+apnSettings.mmsc +", mnc:"+apnSettings.mnc+", name:"+apnSettings.name+", password:"+(apnSettings.password == null ? null : "***"), context );
				if (levels[1].equals(ApnName)) {
					return new OmaTreeItem(locURI, "chr", null,
							apnSettings.apn);
				} else if (levels[1].equals(AuthType)) {
					// AuthType and Port are typed "int"; every other leaf is "chr".
					return new OmaTreeItem(locURI, "int", null, ""
							+ apnSettings.authType);
				} else if (levels[1].equals(_ID)) {
					return new OmaTreeItem(locURI, "chr", null,
							"" + apnSettings.id);
				} else if (levels[1].equals(Mcc)) {
					return new OmaTreeItem(locURI, "chr", null,
							apnSettings.mcc);
				} else if (levels[1].equals(MmsPort)) {
					return new OmaTreeItem(locURI, "chr", null,
							apnSettings.mmsPort);
				} else if (levels[1].equals(MmsProxy)) {
					return new OmaTreeItem(locURI, "chr", null,
							apnSettings.mmsProxy);
				} else if (levels[1].equals(Mmsc)) {
					return new OmaTreeItem(locURI, "chr", null,
							apnSettings.mmsc);
				} else if (levels[1].equals(Mnc)) {
					return new OmaTreeItem(locURI, "chr", null,
							apnSettings.mnc);
				} else if (levels[1].equals(Name)) {
					return new OmaTreeItem(locURI, "chr", null, apnSettings.name);
				} else if (levels[1].equals(Password)) {
					return new OmaTreeItem(locURI, "chr", null, apnSettings.password);
				} else if (levels[1].equals(Port)) {
					return new OmaTreeItem(locURI, "int", null, "" + apnSettings.port);
				} else if (levels[1].equals(Server)) {
					return new OmaTreeItem(locURI, "chr", null, apnSettings.server);
				} else if (levels[1].equals(Proxy)) {
					return new OmaTreeItem(locURI, "chr", null, apnSettings.proxy);
				} else if (levels[1].equals(Type)) {
					return new OmaTreeItem(locURI, "chr", null, apnSettings.type);
				} else if (levels[1].equals(UserName)) {
					return new OmaTreeItem(locURI, "chr", null, apnSettings.user);
				}
			}
		}

		// Unknown leaf names and paths outside the base give null.
		return null;
	}

	/**
	 * Stored APNs cannot be changed here; only the add and commit sequence writes fields.
	 */
	@Override
	public int ReplaceNode(OmaTreeItem REFitem) {
		return 405;
	}
}
