/*
 * Handles two Samsung device settings: whether NFC state may change, read and replaced as 1 or 0,
 * and a global proxy assembled over several calls. Add on GlobalProxy/Hostname, /PortNumber or
 * /ExclusionList stores values in static fields, Execute on GlobalProxy turns them into a
 * ProxyProperties and applies it, and ClearCache resets them. Get on GlobalProxy reloads these
 * fields from the device, so Get on its children returns the device proxy after that load and the
 * staged values otherwise.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;

import com.android.easyapi.device.functions.NfcProxyController;
import com.android.easyapi.device.functions.SamsungPolicyManager;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.samsung.android.knox.net.ProxyProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceSettings extends OmaTreeNode
{
	private static final String	TAG				 = "DeviceSettings";

	private static final String	Path_GlobalProxy = "./Ext/Samsung/Policy/DeviceSettings/GlobalProxy";
	private static final String	Path_AllowNFC	 = "./Ext/Samsung/Policy/DeviceSettings/AllowNFC";

	private static final String ExclusionList	   = "ExclusionList";
	private static final String Hostname		   = "Hostname";
	private static final String PortNumber		   = "PortNumber";

	/**
	 * Staging state shared by all instances: an empty hostname means no proxy, -1 means no port
	 * was given, and null means no exclusion list.
	 */
	private static String		gp_hostname 	   = "";
	private static int 			gp_port_number 	   = -1;
	private static List<String> gp_exclusion_list  = null;

	private NfcProxyController mDeviceSettings;

	public DeviceSettings(Context context, OmaTreeEngine engine)
	{
		super(context, engine);
		mDeviceSettings = SamsungPolicyManager.getInstance(context).getDeviceSettings();
	}

	@Override
	public int AddNode(OmaTreeItem item)
	{
		if (item.LocURI.startsWith(Path_GlobalProxy))
		{
			// Strips the prefix and its slash, so GlobalProxy/PortNumber gives "PortNumber"; the
			// bare GlobalProxy path gives "", which matches no child yet still returns 200.
			String s = item.LocURI.length() > Path_GlobalProxy.length() ? item.LocURI.substring(Path_GlobalProxy.length() + 1) : "";
			String[] args = s.split("/");
			try
			{
				// Probes for the Knox ProxyProperties class; when it is missing, all staged values
				// are reset and 401 is returned.
				Class.forName("com.samsung.android.knox.net.ProxyProperties");

				LogUtils.debug(TAG, "ADD: " + args[0] + " = " + item.Data, this.context);
				if (args[0].equals(Hostname))
				{
					gp_hostname = item.Data;
				}
				else if (args[0].equals(PortNumber))
				{
					// Non-numeric port data throws NumberFormatException, which the catch below
					// does not handle.
					gp_port_number = Integer.parseInt(item.Data);
				}
				else if (args[0].equals(ExclusionList))
				{
					if (gp_exclusion_list == null)
					{
						gp_exclusion_list = new ArrayList<String>();
					}
					// Each Add appends one exclusion entry, so a list arrives as several Adds, and
					// duplicates are kept.
					gp_exclusion_list.add(item.Data);
				}
				return 200;
			}
			catch (ClassNotFoundException cnfe)
			{
				cnfe.printStackTrace();
				gp_hostname		 = "";
				gp_port_number	 = -1;
				gp_exclusion_list = null;
				return 401;
			}
		}

		return 405;
	}

	@Override
	public void ClearCache()
	{
		gp_hostname		 = "";
		gp_port_number	 = -1;
		gp_exclusion_list = null;
	}

	@Override
	public void CommitAdd(OmaTreeItem item)
	{
		return;
	}

	@Override
	public int DeleteNode(String LocURI)
	{
		return 0;
	}

	@Override
	public int ExecuteNode(String LocURI)
	{
		if (Path_GlobalProxy.equals(LocURI))
		{
			ProxyProperties proxy = null;

			// With an empty hostname the proxy stays null and null is passed to setProxy, which
			// the log treats as removing the global proxy; the staged port and exclusion list are
			// then ignored.
			if (!gp_hostname.equals(""))
			{
				proxy = new ProxyProperties();
				proxy.setHostname(gp_hostname);
				// setPortNumber is called only when a port was added.
				if (gp_port_number != -1)
					proxy.setPortNumber(gp_port_number);
				proxy.setExclusionList(gp_exclusion_list);


				LogUtils.debug(TAG, "EXECUTE: proxy hostname: " + gp_hostname, this.context);
				LogUtils.debug(TAG, "EXECUTE: proxy port number: " + gp_port_number, this.context);
				LogUtils.debug(TAG, "EXECUTE: proxy exclusion list size: " + (gp_exclusion_list == null ? 0 : gp_exclusion_list.size()), this.context);
			}
			else
			{
				LogUtils.debug(TAG, "EXECUTE: DELETE global proxy!", this.context);
			}

			// setProxy signals success by returning 1; any other value gives 401.
			boolean result = mDeviceSettings.setProxy(proxy) == 1;
			LogUtils.debug(TAG, "EXECUTE: Global proxy replaced: " + result, this.context);
			return result ? 200 : 401;
		}

		return 405;
	}

	@Override
	public OmaTreeItem GetNode(String LocURI) throws Exception
	{
		// The NFC path is matched ignoring case, the proxy paths exactly.
		if (Path_AllowNFC.equalsIgnoreCase(LocURI))
		{
			boolean node = mDeviceSettings.isNfcStateChangeAllowed();
			return new OmaTreeItem(LocURI, "node", null, "" + (node ? 1 : 0));
		}
		else if (LocURI.equals(Path_GlobalProxy))
		{
			boolean isEnabled = false;
			try
			{
				Class.forName("com.samsung.android.knox.net.ProxyProperties");
				// A non-null device proxy overwrites the staged hostname, port and exclusion list;
				// a null proxy leaves them as they were and reports "0".
				ProxyProperties proxy = mDeviceSettings.getProxy();

				if (proxy != null)
				{
					gp_hostname	= proxy.getHostname();
					gp_port_number	= proxy.getPortNumber();
					gp_exclusion_list = proxy.getExclusionList();
					isEnabled = true;
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				LogUtils.error(TAG, "Samsung Global Proxy Feature Not Supported!", this.context);
			}
			LogUtils.debug(TAG, "GET: has Global Proxy: " + isEnabled, this.context);
			return new OmaTreeItem(LocURI, "chr", null, (isEnabled) ? "1" : "0");
		}
		else if (LocURI.startsWith(Path_GlobalProxy))
		{
			// For GlobalProxy/Hostname, s is "Hostname"; a child other than the three known names
			// returns null.
			String s = LocURI.substring(Path_GlobalProxy.length() + 1);
			String[] args = s.split("/");
			LogUtils.debug(TAG, "GET: " + args[0], this.context);
			if (args[0].equals(Hostname))
			{
				LogUtils.debug(TAG, "GET: Hostname=" + gp_hostname, this.context);
				return new OmaTreeItem(LocURI, "chr", null, gp_hostname);
			}
			else if (args[0].equals(PortNumber))
			{
				LogUtils.debug(TAG, "GET: PortNumber=" + gp_port_number, this.context);
				return new OmaTreeItem(LocURI, "int", null, gp_port_number+"");
			}
			else if (args[0].equals(ExclusionList))
			{
				LogUtils.debug(TAG, "GET: ExclusionList Size = " + (gp_exclusion_list == null ? 0 : gp_exclusion_list.size()), this.context);
				if (gp_exclusion_list == null || gp_exclusion_list.size() == 0){
					return new OmaTreeItem(LocURI, "chr", null, "");
				}
				StringBuilder sb = new StringBuilder();
				Iterator<String> si = gp_exclusion_list.iterator();
				while (si.hasNext()){
					// Each entry is followed by CR LF, so {a, b} is returned as "a\r\nb\r\n".
					sb.append(si.next()+"\r\n");
				}
				String data = sb.toString();
				LogUtils.debug(TAG, "GET: Exclusion List: " + data, this.context);
				return new OmaTreeItem(LocURI, "chr", null, data);
			}
		}
		return null;
	}

	@Override
	public int ReplaceNode(OmaTreeItem item)
	{
		String LocURI = item.LocURI;

		// Parsing happens before the path check, so non-numeric data throws even for a path that
		// would get 405.
		boolean allowed	  = Integer.parseInt(item.Data) == 1;
		boolean succesful = false;

		if (Path_AllowNFC.equalsIgnoreCase(LocURI))
		{
			succesful = mDeviceSettings.setNfcStateChangeAllowed(allowed);
		}
		else
		{
			return 405;
		}

		return succesful ? 200 : 401;
	}

}
