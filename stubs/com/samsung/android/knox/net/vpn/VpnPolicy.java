// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is set so that a later get returns it.
package com.samsung.android.knox.net.vpn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's VPN profiles by name. Each created profile gets an id; no profile is connected
 * (this stand-in device has no VPN engine), so getState reports every one as idle.
 */
public class VpnPolicy {

    private static final Map<String, VpnAdminProfile> profiles = new LinkedHashMap<>();
    private static final Map<String, String> ids = new LinkedHashMap<>();
    private static int nextId = 1;
    private static String alwaysOnProfile;

    /** Refuses a profile with no name or type, or whose name is taken. */
    public boolean createProfile(VpnAdminProfile profile) {
        if (profile == null || profile.profileName == null || profile.vpnType == null
                || profiles.containsKey(profile.profileName)) {
            return false;
        }
        profiles.put(profile.profileName, profile.copy());
        ids.put(profile.profileName, String.valueOf(nextId++));
        return true;
    }

    public void deleteProfile(String profileName) {
        profiles.remove(profileName);
        ids.remove(profileName);
        if (profileName.equals(alwaysOnProfile)) {
            alwaysOnProfile = null;
        }
    }

    public String[] getVpnList() {
        return profiles.keySet().toArray(new String[0]);
    }

    public String getId(String profileName) {
        return ids.get(profileName);
    }

    public String getState(String profileName) {
        return profiles.containsKey(profileName) ? "IDLE" : null;
    }

    public String getServerName(String profileName) {
        VpnAdminProfile p = profiles.get(profileName);
        return p == null ? null : p.serverName;
    }

    public String getType(String profileName) {
        VpnAdminProfile p = profiles.get(profileName);
        return p == null ? null : p.vpnType;
    }

    public String getUserName(String profileName) {
        VpnAdminProfile p = profiles.get(profileName);
        return p == null ? null : p.userName;
    }

    public String getUserPassword(String profileName) {
        VpnAdminProfile p = profiles.get(profileName);
        return p == null ? null : p.userPassword;
    }

    public String getL2TPSecret(String profileName) {
        VpnAdminProfile p = profiles.get(profileName);
        return p == null ? null : p.l2tpSecret;
    }

    public String getIPSecPreSharedKey(String profileName) {
        VpnAdminProfile p = profiles.get(profileName);
        return p == null ? null : p.ipsecPreSharedKey;
    }

    public String getIpSecIdentifier(String profileName) {
        VpnAdminProfile p = profiles.get(profileName);
        return p == null ? null : p.ipsecIdentifier;
    }

    public String getOcspServerUrl(String profileName) {
        VpnAdminProfile p = profiles.get(profileName);
        return p == null ? null : p.ocspServerUrl;
    }

    public boolean setAlwaysOnProfile(String profileName) {
        if (!profiles.containsKey(profileName)) {
            return false;
        }
        alwaysOnProfile = profileName;
        return true;
    }

    public String getAlwaysOnProfile() {
        return alwaysOnProfile;
    }
}
