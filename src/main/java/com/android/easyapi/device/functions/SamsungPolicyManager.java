package com.android.easyapi.device.functions;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

/**
 * The Knox factory: builds the policy controllers over the device's EnterpriseDeviceManager. Each
 * call gives a new manager and new controllers; the policies themselves are kept by the device.
 */
public class SamsungPolicyManager {

    private Context context;
    private EnterpriseDeviceManager edm;

    private SamsungPolicyManager(Context context) {
        this.context = context;
        this.edm = EnterpriseDeviceManager.getInstance(context);
    }

    public static SamsungPolicyManager getInstance(Context context) {
        return new SamsungPolicyManager(context);
    }

    public ApplicationPolicyAdapter getApplicationPolicy() {
        return new ApplicationPolicyAdapter(edm);
    }

    public BrowserPolicyController getBrowserPolicy() {
        return new BrowserPolicyController(edm);
    }

    /** NFC and the global proxy. */
    public NfcProxyController getDeviceSettings() {
        return new NfcProxyController(context);
    }

    public VpnPolicyAdapter getVpnPolicy() {
        return new VpnPolicyAdapter(edm);
    }

    public WifiPolicyController getWifiPolicy() {
        return new WifiPolicyController(edm);
    }

    public CertificateInstaller getCertificateInstaller() {
        return new CertificateInstaller(edm);
    }

    public ApnSettingsAdapter getApnSettingsPolicyManager() {
        return new ApnSettingsAdapter(edm);
    }

    public SecurityPolicyManager getSecurityPolicyManager() {
        return new SecurityPolicyManager(edm);
    }

    public PasswordPolicy getPasswordPolicy() {
        final com.samsung.android.knox.devicesecurity.PasswordPolicy policy = edm.getPasswordPolicy();
        return new PasswordPolicy() {
            @Override
            public boolean enforcePasswordChange() {
                return policy.enforcePwdChange();
            }
        };
    }

    /**
     * The Knox SDK version name, such as "ENTERPRISE_SDK_VERSION_5_5"; LicenseControl.isElmSupported
     * decides on it.
     */
    public String getSdkVersion() {
        return edm.getEnterpriseSdkVer().name();
    }

    public boolean isAdminRemoveEnabled() {
        return edm.getAdminRemovable();
    }

    public boolean setAdminRemoveEnabled(boolean enabled) {
        return edm.setAdminRemovable(enabled);
    }
}
