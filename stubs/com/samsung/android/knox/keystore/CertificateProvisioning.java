// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.keystore;

/** The device's credential storage. */
public class CertificateProvisioning {

    public int getCredentialStorageStatus() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean installCertificateToKeystore(String type, byte[] value, String alias, String password, int keystore) {
        throw new SecurityException("Knox licence not activated");
    }
}
