// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.net.apn;

import java.util.List;

/** The device's APN list. */
public class ApnSettingsPolicy {

    public long createApnSettings(ApnSettings settings) {
        throw new SecurityException("Knox licence not activated");
    }

    public ApnSettings getApnSettings(long id) {
        throw new SecurityException("Knox licence not activated");
    }

    public List<ApnSettings> getApnList() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean deleteApn(long id) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setPreferredApn(long id) {
        throw new SecurityException("Knox licence not activated");
    }

    public ApnSettings getPreferredApnSettings() {
        throw new SecurityException("Knox licence not activated");
    }
}
