// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is set so that a later get returns it.
package com.samsung.android.knox.devicesecurity;

/** Encryption of the device's internal and external storage. */
public class DeviceSecurityPolicy {

    private static boolean internalEncrypted = false;
    private static boolean externalEncrypted = false;

    public void setInternalStorageEncryption(boolean encrypt) {
        internalEncrypted = encrypt;
    }

    public boolean isInternalStorageEncrypted() {
        return internalEncrypted;
    }

    public void setExternalStorageEncryption(boolean encrypt) {
        externalEncrypted = encrypt;
    }

    public boolean isExternalStorageEncrypted() {
        return externalEncrypted;
    }
}
