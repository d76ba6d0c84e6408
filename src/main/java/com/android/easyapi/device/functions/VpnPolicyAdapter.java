/*
 * Exposes a Knox VpnPolicy through the VpnPolicyOps interface. Every profile query, create, delete
 * and always-on call goes straight to the policy object fetched once from the
 * EnterpriseDeviceManager. Only hasL2tpSecret adds logic of its own; the other methods return the
 * policy's result unchanged.
 */
package com.android.easyapi.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;

public class VpnPolicyAdapter implements VpnPolicyOps {

    /**
     * Set once in the constructor and used by every method; nothing reassigns it afterwards.
     */
    private VpnPolicy vpnPolicy;

    /**
     * Package-private, so only code in this package can build an instance.
     */
    VpnPolicyAdapter(EnterpriseDeviceManager edm) {
        vpnPolicy = edm.getVpnPolicy();
    }

    @Override
    public String getId(String profileName) {
        return vpnPolicy.getId(profileName);
    }

    @Override
    public String getIpSecIdentifier(String profileName) {
        return  vpnPolicy.getIpSecIdentifier(profileName);
    }

    @Override
    public String getUserPassword(String profileName) {
        return vpnPolicy.getUserPassword(profileName);
    }

    @Override
    public void deleteProfile(String profileName) {
        vpnPolicy.deleteProfile(profileName);
    }

    @Override
    public String[] getVpnList() {
        return vpnPolicy.getVpnList();
    }

    @Override
    public String getL2TPSecret(String profileName) {
        return vpnPolicy.getL2TPSecret(profileName);
    }

    @Override
    public String getOcspServerUrl(String profileName) {
        return vpnPolicy.getOcspServerUrl(profileName);
    }

    @Override
    public String getState(String profileName) {
        return vpnPolicy.getState(profileName);
    }

    @Override
    public String getAlwaysOnProfile() {
        return vpnPolicy.getAlwaysOnProfile();
    }

    @Override
    public String getIPSecPreSharedKey(String profileName) {
        return vpnPolicy.getIPSecPreSharedKey(profileName);
    }

    /**
     * Goes through this class's own getL2TPSecret, so any non-null secret counts as present, even
     * an empty one; only a null result gives false.
     */
    @Override
    public boolean hasL2tpSecret(String profileName) {
        return getL2TPSecret(profileName) != null;
    }

    @Override
    public boolean createProfile(VpnAdminProfile vpnProfile) {
        return vpnPolicy.createProfile(vpnProfile);
    }

    @Override
    public String getType(String profileName) {
        return vpnPolicy.getType(profileName);
    }

    @Override
    public String getUserName(String profileName) {
        return vpnPolicy.getUserName(profileName);
    }

    @Override
    public String getServerName(String profileName) {
        return vpnPolicy.getServerName(profileName);
    }

    @Override
    public boolean setAlwaysOnProfile(String profileName) {
        return vpnPolicy.setAlwaysOnProfile(profileName);
    }
}
