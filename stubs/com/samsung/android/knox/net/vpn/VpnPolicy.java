// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.net.vpn;

/** The device's VPN profiles. */
public class VpnPolicy {

    public boolean createProfile(VpnAdminProfile profile) {
        throw new SecurityException("Knox licence not activated");
    }

    public void deleteProfile(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String[] getVpnList() {
        throw new SecurityException("Knox licence not activated");
    }

    public String getId(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getState(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getServerName(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getType(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getUserName(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getUserPassword(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getL2TPSecret(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getIPSecPreSharedKey(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getIpSecIdentifier(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getOcspServerUrl(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setAlwaysOnProfile(String profileName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String getAlwaysOnProfile() {
        throw new SecurityException("Knox licence not activated");
    }
}
