// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls.
package com.samsung.android.knox.net.vpn;

/** One VPN profile, as the admin fills it in. */
public class VpnAdminProfile {
    public String profileName;
    public String serverName;
    public String vpnType;
    public String userName;
    public String userPassword;
    public String l2tpSecret;
    public String ipsecPreSharedKey;
    public String ipsecIdentifier;
    public String ocspServerUrl;
}
