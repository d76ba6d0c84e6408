/*
 * Wraps a Knox WifiPolicy to read and change per-network proxy settings and a few global Wi-Fi
 * rules. Each proxy setter fetches the network's WifiAdminProfile by name, changes one field and
 * writes the whole profile back with setWifiProfile. If no profile exists, the setter skips the
 * write and returns false. Getters read the same profile and fall back to a fixed value when it is
 * missing. The Knox API level read at construction appears only in log messages.
 */
package com.android.easyapi.device.functions;

import com.android.easyapi.utils.LogUtils;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import java.util.ArrayList;
import java.util.List;

public class WifiPolicyController implements WifiPolicyOps {

    private static final String TAG = "x";

    private WifiAdminProfile adminProfile;
    /**
     * Read from the static EnterpriseDeviceManager.getAPILevel and stored as a double; only log
     * lines use it.
     */
    private double apiLevel;

    private WifiPolicy wifiPolicy;

    WifiPolicyController(EnterpriseDeviceManager edm) {
        wifiPolicy = edm.getWifiPolicy();
        apiLevel = EnterpriseDeviceManager.getAPILevel();
        LogUtils.logInfo(TAG, "Samsung SDK version value: " + apiLevel);
    }

    @Override
    public boolean setNetworkProxyHostName(String networkName, String hostname) {
        boolean result = false;
        // Read-modify-write: the other fields of the fetched profile are written back as they
        // were, so only the hostname changes.
        WifiAdminProfile wAP = wifiPolicy.getWifiProfile(networkName);
        if (wAP != null) {
            wAP.proxyHostname = hostname;
            result = wifiPolicy.setWifiProfile(wAP);
            LogUtils.logInfo(TAG, "setNetworkProxyHostName 5.5 + =  " + hostname + " : " + result);
        }
        return result;
    }

    @Override
    public boolean setNetworkProxyPort(String networkName, int port) {
        boolean result = false;
        WifiAdminProfile wAP = wifiPolicy.getWifiProfile(networkName);
        if (wAP != null) {
            wAP.proxyPort = port;
            result = wifiPolicy.setWifiProfile(wAP);
            LogUtils.logInfo(TAG, "setNetworkProxyPort 5.5 + =  " + port + " : " + result);
        }
        return result;
    }

    @Override
    public boolean setWifiProfile(WifiAdminProfile wAP) {
        return wifiPolicy.setWifiProfile(wAP);
    }

    @Override
    public boolean setNetworkProxyEnabled(String networkName, boolean enabled) {
        WifiAdminProfile wAP = wifiPolicy.getWifiProfile(networkName);
        boolean result = false;
        if (wAP != null) {
            // Stored as 1 for enabled and 0 for disabled; isNetworkProxyEnabled treats only 1 as
            // enabled.
            wAP.proxyState = enabled ? 1 : 0;
            result = wifiPolicy.setWifiProfile(wAP);
            LogUtils.logInfo(TAG, "setNetworkProxyEnabled 5.5 + =  " + enabled + " : " + result);
        }
        return result;
    }

    @Override
    public WifiAdminProfile getWifiProfile(String networkName) {
        return wifiPolicy.getWifiProfile(networkName);
    }

    @Override
    public boolean addUrlForNetworkProxyBypass(String networkName, String url) {
        WifiAdminProfile profile = wifiPolicy.getWifiProfile(networkName);
        boolean isAdded = false;
        if (profile != null) {
            // Appends without checking for duplicates, so adding the same URL twice stores it
            // twice. The log line below runs even when no profile was found.
            profile.proxyBypassList.add(url);
            isAdded = wifiPolicy.setWifiProfile(profile);
        }
        LogUtils.logInfo(TAG, "addUrlForNetworkProxyBypass V " + apiLevel + " =  " + url + " : " + isAdded);
        return isAdded;
    }

    @Override
    public boolean removeNetworkConfiguration(String networkName) {
        return wifiPolicy.removeNetworkConfiguration(networkName);
    }

    @Override
    public boolean setAllowUserPolicyChanges(boolean enabled) {
        return wifiPolicy.setAllowUserPolicyChanges(enabled);
    }

    @Override
    public boolean isAllowUserProfiles() {
        // Passes false as the argument and returns the policy's answer unchanged.
        return wifiPolicy.getAllowUserProfiles(false);
    }

    @Override
    public int getNetworkProxyPort(String networkName) {
        WifiAdminProfile profile = wifiPolicy.getWifiProfile(networkName);
        // -1 means no profile exists for the network; otherwise the stored port is returned as it
        // is.
        int result = -1;
        if (profile != null) {
            result = profile.proxyPort;
        }
        LogUtils.logInfo(TAG, "getNetworkProxyPort: V " + apiLevel + " = " + result);
        return result;
    }

    @Override
    public boolean setAllowUserProfiles(boolean enabled) {
        boolean result = wifiPolicy.setAllowUserProfiles(enabled);
        return result;
    }

    @Override
    public boolean isNetworkProxyEnabled(String networkName) {
        WifiAdminProfile wAP = wifiPolicy.getWifiProfile(networkName);
        boolean result = false;
        if (wAP != null) result = wAP.proxyState == 1;
        LogUtils.logInfo(TAG, "getNetworkProxyEnabled V" + apiLevel + " = " + result);
        return result;
    }

    @Override
    public String getNetworkProxyHostName(String networkName) {
        WifiAdminProfile wAP = wifiPolicy.getWifiProfile(networkName);
        // An empty string marks a missing profile; a found profile returns its hostname field as
        // it is.
        String result = "";
        if (wAP != null) {
            result = wAP.proxyHostname;
        }
        LogUtils.logInfo(TAG, "getNetworkProxyHostName: V " + apiLevel + " = " + result);
        return result;
    }

    @Override
    public boolean clearNetworkProxyBypassList(String networkName) {
        WifiAdminProfile profile = wifiPolicy.getWifiProfile(networkName);
        boolean result = false;
        if (profile != null) {
            // Replaces the list with a new empty one instead of clearing the old one, then saves
            // the profile.
            profile.proxyBypassList = new ArrayList<>();
            result = wifiPolicy.setWifiProfile(profile);
        }
        LogUtils.logInfo(TAG, "clearUrlsFromNetworkProxyBypassList V : " + apiLevel + " : " + result);
        return result;
    }

    @Override
    public List<String> getUrlsFromNetworkProxyBypassList(String networkName) {
        WifiAdminProfile profile = wifiPolicy.getWifiProfile(networkName);
        List<String> result = null;
        if(profile != null) {
            // Returns the fetched profile's own list object. Callers get null when no profile
            // exists for the network.
            result = profile.proxyBypassList;
        }
        LogUtils.logInfo(TAG, "getUrlsFromNetworkProxyBypassList: V " + apiLevel + " = " + (result != null ? result.size() : 0));
        return result;
    }


}
