// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.nfc;

/** The device's NFC radio and whether the user may switch it. */
public class NfcPolicy {

    public boolean isNFCStarted() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean startNFC(boolean start) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean isNFCStateChangeAllowed() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean allowNFCStateChange(boolean allow) {
        throw new SecurityException("Knox licence not activated");
    }
}
