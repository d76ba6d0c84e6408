package com.android.easyapi.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateProvisioning;

/**
 * Installs certificates into the device keystore through Knox CertificateProvisioning.
 */
public class CertificateInstaller {

    private CertificateProvisioning provisioning;

    CertificateInstaller(EnterpriseDeviceManager edm) {
        provisioning = edm.getCertificateProvisioning();
    }

    /** The credential storage status; 1 (ERROR_KEYSTORE_NONE) when it is ready. */
    public int getStatus() {
        return provisioning.getCredentialStorageStatus();
    }

    /**
     * @param type "PKCS12" for a key pair with its certificate, "CERT" for a certificate
     * @param keystore the Knox keystore to install into
     */
    public boolean install(String type, byte[] certificate, String alias, String password, int keystore) {
        return provisioning.installCertificateToKeystore(type, certificate, alias, password, keystore);
    }
}
