package com.android.easyapi.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;

/**
 * Thin pass-through to the Knox VpnPolicy. Every method except hasL2tpSecret forwards its
 * arguments and result unchanged.
 */
public class VpnPolicyAdapter implements VpnPolicyOps {

    private VpnPolicy vpnPolicy;

    /**
     * The policy object is fetched once here and reused for every call, so edm must already be
     * usable when this adapter is built.
     */
    VpnPolicyAdapter(EnterpriseDeviceManager edm) {
        vpnPolicy = edm.getVpnPolicy();
    }

    @Override
    public String getId(String s) {
        return vpnPolicy.getId(s);
    }

    @Override
    public String getIpSecIdentifier(String s) {
        return  vpnPolicy.getIpSecIdentifier(s);
    }

    @Override
    public String getUserPassword(String s) {
        return vpnPolicy.getUserPassword(s);
    }

    @Override
    public void deleteProfile(String s) {
        vpnPolicy.deleteProfile(s);
    }

    @Override
    public String[] getVpnList() {
        return vpnPolicy.getVpnList();
    }

    @Override
    public String getL2TPSecret(String s) {
        return vpnPolicy.getL2TPSecret(s);
    }

    @Override
    public String getOcspServerUrl(String s) {
        return vpnPolicy.getOcspServerUrl(s);
    }

    @Override
    public String getState(String s) {
        return vpnPolicy.getState(s);
    }

    @Override
    public String getAlwaysOnProfile() {
        return vpnPolicy.getAlwaysOnProfile();
    }

    @Override
    public String getIPSecPreSharedKey(String s) {
        return vpnPolicy.getIPSecPreSharedKey(s);
    }

    /**
     * True for any non-null secret. It goes through getL2TPSecret, so it follows whatever that
     * call returns for an unknown profile.
     */
    @Override
    public boolean hasL2tpSecret(String s) {
        return getL2TPSecret(s) != null;
    }

    @Override
    public boolean createProfile(VpnAdminProfile vpnProfile) {
        return vpnPolicy.createProfile(vpnProfile);
    }

    @Override
    public String getType(String s) {
        return vpnPolicy.getType(s);
    }

    @Override
    public String getUserName(String s) {
        return vpnPolicy.getUserName(s);
    }

    @Override
    public String getServerName(String s) {
        return vpnPolicy.getServerName(s);
    }

    @Override
    public boolean setAlwaysOnProfile(String s) {
        return vpnPolicy.setAlwaysOnProfile(s);
    }
}
