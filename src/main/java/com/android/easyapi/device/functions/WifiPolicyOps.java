package com.android.easyapi.device.functions;

import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import java.util.List;

/**
 * The calls WifiPolicyController makes available.
 */
public interface WifiPolicyOps {

    boolean setNetworkProxyHostName(String networkName, String hostname);

    boolean setNetworkProxyPort(String networkName, int port);

    boolean setWifiProfile(WifiAdminProfile wAP);

    boolean setNetworkProxyEnabled(String networkName, boolean enabled);

    WifiAdminProfile getWifiProfile(String networkName);

    boolean addUrlForNetworkProxyBypass(String networkName, String url);

    boolean removeNetworkConfiguration(String networkName);

    boolean setAllowUserPolicyChanges(boolean enabled);

    boolean isAllowUserProfiles();

    int getNetworkProxyPort(String networkName);

    boolean setAllowUserProfiles(boolean enabled);

    boolean isNetworkProxyEnabled(String networkName);

    String getNetworkProxyHostName(String networkName);

    boolean clearNetworkProxyBypassList(String networkName);

    List<String> getUrlsFromNetworkProxyBypassList(String networkName);
}
