package com.android.easyapi.device.functions;

import com.samsung.android.knox.net.vpn.VpnAdminProfile;

/**
 * The calls VpnPolicyAdapter makes available.
 */
public interface VpnPolicyOps {

    String getId(String s);

    String getIpSecIdentifier(String s);

    String getUserPassword(String s);

    void deleteProfile(String s);

    String[] getVpnList();

    String getL2TPSecret(String s);

    String getOcspServerUrl(String s);

    String getState(String s);

    String getAlwaysOnProfile();

    String getIPSecPreSharedKey(String s);

    boolean hasL2tpSecret(String s);

    boolean createProfile(VpnAdminProfile vpnProfile);

    String getType(String s);

    String getUserName(String s);

    String getServerName(String s);

    boolean setAlwaysOnProfile(String s);
}
