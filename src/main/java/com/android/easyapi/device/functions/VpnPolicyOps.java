package com.android.easyapi.device.functions;

import com.samsung.android.knox.net.vpn.VpnAdminProfile;

/**
 * The calls VpnPolicyAdapter makes available.
 */
public interface VpnPolicyOps {

    String getId(String profileName);

    String getIpSecIdentifier(String profileName);

    String getUserPassword(String profileName);

    void deleteProfile(String profileName);

    String[] getVpnList();

    String getL2TPSecret(String profileName);

    String getOcspServerUrl(String profileName);

    String getState(String profileName);

    String getAlwaysOnProfile();

    String getIPSecPreSharedKey(String profileName);

    boolean hasL2tpSecret(String profileName);

    boolean createProfile(VpnAdminProfile vpnProfile);

    String getType(String profileName);

    String getUserName(String profileName);

    String getServerName(String profileName);

    boolean setAlwaysOnProfile(String profileName);
}
