/*
 * Backs the ./Ext/Wifi subtree of the OMA tree with the engine's Wifi function object, fetched
 * once in the constructor. Reads return the connected SSID, signal percentage and on/off status as
 * text leaves, and only Status can be written, switching the radio on or off; every other write,
 * add, delete or execute returns 405.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class Wifi extends OmaTreeNode {
	
	private com.android.easyapi.device.functions.Wifi WifiObject;

	public Wifi(Context context, OmaTreeEngine engine) {
		super(context, engine);
		WifiObject = engine.getFunction(com.android.easyapi.device.functions.Wifi.class);
	}

	@Override
	public void CommitAdd(OmaTreeItem item) {
	}

	@Override
	public void ClearCache(){
        engine.removeFunction(com.android.easyapi.device.functions.Wifi.class);
	}

	@Override
	public int ReplaceNode(OmaTreeItem item) {
		if (item.LocURI.equals("./Ext/Wifi/Status"))
		{
			// Only the two settled states are accepted: while the radio reports any other state,
			// such as a transition, the write is refused with 417 before the data is parsed.
			if ((WifiObject.getState() != WifiManager.WIFI_STATE_ENABLED && WifiObject.getState() != WifiManager.WIFI_STATE_DISABLED))
				return 417;
			
			
			String Status = item.Data;
			// "1" requests on and any other number requests off, while non-numeric data makes
			// parseInt throw. Each branch acts only from the opposite settled state, so repeating
			// a request changes nothing and still returns 200.
			if (Integer.parseInt(Status) == 1)
			{
				LogUtils.f("Wifi", "We want to turn on wifi",context);
				if (WifiObject.getState() == WifiManager.WIFI_STATE_DISABLED)
				{
						LogUtils.f("Wifi", "Turning wifi on",context);
						WifiObject.start();
				}
			}
			else
			{
				LogUtils.f("Wifi", "We want to turn off wifi",context);
				if (WifiObject.getState() == WifiManager.WIFI_STATE_ENABLED)
				{	
					LogUtils.f("Wifi", "Turning wifi off",context);
					WifiObject.stop();
				}
			}
			return 200;
		}
		return 405;
	}

	@Override
	public int DeleteNode(String uri) {
		return 405;
	}

	@Override
	public int AddNode(OmaTreeItem item) {
		return 405;
	}

	@Override
	public int ExecuteNode(String uri) {
		return 405;
	}

	@Override
	public OmaTreeItem GetNode(String uri) {
		if (uri.equals("./Ext/Wifi"))
			return new OmaTreeItem(uri, "node", null, "ConnectedSSID" + "/" + "SignalStrength" + "/" + "Status");
		

		if (uri.equals("./Ext/Wifi/ConnectedSSID"))
			return new OmaTreeItem(uri, "chr", "text/plain", WifiObject.getSsid());

		if (uri.equals("./Ext/Wifi/SignalStrength"))
			return new OmaTreeItem(uri, "chr", "text/plain", "" + WifiObject.getSignalPercent());
		if (uri.equals("./Ext/Wifi/Status"))
			return new OmaTreeItem(uri, "chr", "text/plain", (WifiObject.isEnabled() ? "1" : "0"));

	
		return null;
	}

}
