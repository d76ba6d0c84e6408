// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. The policy calls throw SecurityException, as on a device whose
// Knox licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;

/**
 * Entry point of the policies. The instance, the SDK and API level and the policy objects need no
 * licence; the admin-removable policy and the policies' own calls do.
 */
public class EnterpriseDeviceManager {

    /** The SDK versions this stand-in knows; it is a device with SDK 5.5. */
    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_2, ENTERPRISE_SDK_VERSION_3, ENTERPRISE_SDK_VERSION_5_5
    }

    /** Knox API level that goes with SDK 5.5. */
    private static final int API_LEVEL = 17;

    private EnterpriseDeviceManager() {
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager();
    }

    public static int getAPILevel() {
        return API_LEVEL;
    }

    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        return EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_5;
    }

    public boolean getAdminRemovable() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setAdminRemovable(boolean removable) {
        throw new SecurityException("Knox licence not activated");
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return new ApnSettingsPolicy();
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }

    public BrowserPolicy getBrowserPolicy() {
        return new BrowserPolicy();
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return new EmailAccountPolicy();
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return new ExchangeAccountPolicy();
    }

    public Firewall getFirewall() {
        return new Firewall();
    }

    public GlobalProxy getGlobalProxy() {
        return new GlobalProxy();
    }

    public NfcPolicy getNfcPolicy() {
        return new NfcPolicy();
    }

    public VpnPolicy getVpnPolicy() {
        return new VpnPolicy();
    }

    public WifiPolicy getWifiPolicy() {
        return new WifiPolicy();
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy();
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return new DeviceSecurityPolicy();
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return new CertificateProvisioning();
    }
}
