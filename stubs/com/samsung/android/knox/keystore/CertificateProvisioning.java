// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is installed.
package com.samsung.android.knox.keystore;

import java.util.HashMap;
import java.util.Map;

/** The device's credential storage: certificates installed by alias, per keystore. */
public class CertificateProvisioning {

    /** getCredentialStorageStatus: the storage is unlocked and ready. */
    public static final int ERROR_KEYSTORE_NONE = 1;

    private static final Map<String, byte[]> certificates = new HashMap<>();

    public int getCredentialStorageStatus() {
        return ERROR_KEYSTORE_NONE;
    }

    /** Keeps the certificate ("CERT") or key pair ("PKCS12") under its alias; false for an empty one. */
    public boolean installCertificateToKeystore(String type, byte[] value, String alias, String password, int keystore) {
        if (value == null || value.length == 0 || alias == null) {
            return false;
        }
        certificates.put(keystore + "/" + alias, value.clone());
        return true;
    }
}
