// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.devicesecurity;

/** Encryption of the device's internal and external storage. */
public class DeviceSecurityPolicy {

    public void setInternalStorageEncryption(boolean encrypt) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean isInternalStorageEncrypted() {
        throw new SecurityException("Knox licence not activated");
    }

    public void setExternalStorageEncryption(boolean encrypt) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean isExternalStorageEncrypted() {
        throw new SecurityException("Knox licence not activated");
    }
}
