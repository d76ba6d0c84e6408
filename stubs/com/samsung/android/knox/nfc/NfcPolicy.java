// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is set so that a later get returns it.
package com.samsung.android.knox.nfc;

/** The device's NFC radio and whether the user may switch it. */
public class NfcPolicy {

    private static boolean started = false;
    private static boolean stateChangeAllowed = true;

    public boolean isNFCStarted() {
        return started;
    }

    public boolean startNFC(boolean start) {
        started = start;
        return true;
    }

    public boolean isNFCStateChangeAllowed() {
        return stateChangeAllowed;
    }

    public boolean allowNFCStateChange(boolean allow) {
        stateChangeAllowed = allow;
        return true;
    }
}
