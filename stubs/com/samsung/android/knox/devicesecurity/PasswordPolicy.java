// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.devicesecurity;

/** The device's password policy. */
public class PasswordPolicy {

    public boolean enforcePwdChange() {
        throw new SecurityException("Knox licence not activated");
    }
}
