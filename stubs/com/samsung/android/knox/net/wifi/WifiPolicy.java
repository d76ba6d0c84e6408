// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.net.wifi;

/** Admin Wi-Fi profiles. */
public class WifiPolicy {

    public boolean setWifiProfile(WifiAdminProfile profile) {
        throw new SecurityException("Knox licence not activated");
    }

    public WifiAdminProfile getWifiProfile(String ssid) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean removeNetworkConfiguration(String ssid) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setAllowUserProfiles(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean getAllowUserProfiles(boolean showMsg) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setAllowUserPolicyChanges(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }
}
