package com.welrerel.omadm.omatree.nodes;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.android.easyapi.device.functions.APN;
import com.android.easyapi.device.functions.Wifi;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * ./AP lists the access points as "g_<apn id>" (cellular APN) and "w_<network id>" (Wi-Fi
 * network). ./AP/<id>/NAPDef/... is handled by {@link APNAPDef} on the statics below: Add of
 * ./AP/<id> starts a new APN and a new Wi-Fi network, the leaf Adds fill them (BearerL drops the
 * unused one) and CommitAdd of ./AP/<id> adds what is left to the device. Get and Replace load the
 * statics from the device first; Replace writes them back.
 */
public class AP extends OmaTreeNode {
    private static final String TAG = AP.class.getSimpleName();
    private static final String APN_PREFIX = "g_";
    private static final String WIFI_PREFIX = "w_";

    public static APN.ApnEntry apnSettings;
    public static WifiConfiguration wifiConfiguration;
    public static int WPAVersion;

    public AP(Context context, OmaTreeEngine engine) {
        super(context, engine);
    }

    /**
     * Loads the access point named by the third path segment into the statics. Returns false when
     * it does not exist.
     */
    private boolean load(String id) {
        apnSettings = null;
        wifiConfiguration = null;
        if (id.startsWith(APN_PREFIX)) {
            apnSettings = engine.getFunction(APN.class).get(Long.parseLong(id.substring(APN_PREFIX.length())));
        } else if (id.startsWith(WIFI_PREFIX)) {
            wifiConfiguration = engine.getFunction(Wifi.class).getConfigurationById(Integer.parseInt(id.substring(WIFI_PREFIX.length())));
        }
        return apnSettings != null || wifiConfiguration != null;
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        String[] path = item.LocURI.split("/");
        if (path.length < 3) {
            return 405;
        }
        if (path.length == 3) {
            apnSettings = new APN.ApnEntry();
            wifiConfiguration = new WifiConfiguration();
            WPAVersion = 0;
            return 200;
        }
        return new APNAPDef(context, engine).AddNode(item);
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
        if (item.LocURI.split("/").length != 3) {
            return;
        }
        if (apnSettings != null) {
            Long id = engine.getFunction(APN.class).add(apnSettings);
            LogUtils.debug(TAG, "APN added: " + id, context);
        }
        if (wifiConfiguration != null) {
            if (WPAVersion == 1) {
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            } else if (WPAVersion == 2) {
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            }
            Integer id = engine.getFunction(Wifi.class).add(wifiConfiguration);
            LogUtils.debug(TAG, "Wifi network added: " + id, context);
        }
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        String[] path = item.LocURI.split("/");
        if (path.length < 4 || !load(path[2])) {
            return 405;
        }
        int status = new APNAPDef(context, engine).ReplaceNode(item);
        if (status == 200) {
            if (apnSettings != null) {
                engine.getFunction(APN.class).update(Long.parseLong(apnSettings.getString(APN.ApnEntry.ID)), apnSettings);
            } else {
                engine.getFunction(Wifi.class).update(wifiConfiguration.networkId, wifiConfiguration);
            }
        }
        return status;
    }

    @Override
    public int DeleteNode(String uri) {
        String[] path = uri.split("/");
        if (path.length != 3) {
            return new APNAPDef(context, engine).DeleteNode(uri);
        }
        boolean deleted = false;
        if (path[2].startsWith(APN_PREFIX)) {
            deleted = engine.getFunction(APN.class).delete(Long.parseLong(path[2].substring(APN_PREFIX.length())));
        } else if (path[2].startsWith(WIFI_PREFIX)) {
            deleted = engine.getFunction(Wifi.class).delete(Integer.parseInt(path[2].substring(WIFI_PREFIX.length())));
        }
        return deleted ? 200 : 401;
    }

    @Override
    public int ExecuteNode(String uri) {
        return 405;
    }

    @Override
    public void ClearCache() {
        apnSettings = null;
        wifiConfiguration = null;
        WPAVersion = 0;
        engine.removeFunction(APN.class);
        engine.removeFunction(Wifi.class);
    }

    @Override
    public OmaTreeItem GetNode(String uri) throws Exception {
        String[] path = uri.split("/");
        if (path.length == 2) {
            ArrayList<String> ids = new ArrayList<String>();
            for (Long id : engine.getFunction(APN.class).getIds()) {
                ids.add(APN_PREFIX + id);
            }
            List<WifiConfiguration> configurations = engine.getFunction(Wifi.class).getConfiguredNetworks();
            if (configurations != null) {
                for (WifiConfiguration configuration : configurations) {
                    ids.add(WIFI_PREFIX + configuration.networkId);
                }
            }
            return new OmaTreeItem(uri, "node", null, TextUtils.join("/", ids));
        }
        if (!load(path[2])) {
            return null;
        }
        if (path.length == 3) {
            return new OmaTreeItem(uri, "node", null, "NAPDef");
        }
        return new APNAPDef(context, engine).GetNode(uri);
    }
}
