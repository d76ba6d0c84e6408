// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is set so that a later get returns it.
package com.samsung.android.knox.net.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Admin Wi-Fi profiles: a profile set here becomes a configured network of the device's
 * WifiManager (found by its SSID), and the profile itself, proxy settings included, is kept by
 * SSID so that getWifiProfile returns it.
 */
public class WifiPolicy {

    private static final Map<String, WifiAdminProfile> profiles = new HashMap<>();
    private static boolean allowUserProfiles = true;
    private static boolean allowUserPolicyChanges = true;

    private final WifiManager wifiManager;

    public WifiPolicy(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** Adds the network, or updates the one with the same SSID; false for a profile with no SSID. */
    public boolean setWifiProfile(WifiAdminProfile profile) {
        if (profile == null || profile.ssid == null) {
            return false;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = profile.ssid;
        if ("PSK".equals(profile.security)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = profile.psk;
        } else if ("EAP-TLS".equals(profile.security)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if ("WEP".equals(profile.security)) {
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.wepKeys[0] = profile.wepKey1;
                config.wepTxKeyIndex = Math.max(profile.wepKeyId - 1, 0);
            }
        }
        WifiConfiguration existing = find(profile.ssid);
        int id;
        if (existing != null) {
            config.networkId = existing.networkId;
            id = wifiManager.updateNetwork(config);
        } else {
            id = wifiManager.addNetwork(config);
        }
        if (id == -1) {
            return false;
        }
        profiles.put(profile.ssid, profile.copy());
        return true;
    }

    public WifiAdminProfile getWifiProfile(String ssid) {
        WifiAdminProfile profile = profiles.get(ssid);
        return profile == null ? null : profile.copy();
    }

    public boolean removeNetworkConfiguration(String ssid) {
        profiles.remove(ssid);
        WifiConfiguration config = find(ssid);
        return config != null && wifiManager.removeNetwork(config.networkId);
    }

    private WifiConfiguration find(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (ssid.equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    public boolean setAllowUserProfiles(boolean allow) {
        allowUserProfiles = allow;
        return true;
    }

    public boolean getAllowUserProfiles(boolean showMsg) {
        return allowUserProfiles;
    }

    public boolean setAllowUserPolicyChanges(boolean allow) {
        allowUserPolicyChanges = allow;
        return true;
    }
}
