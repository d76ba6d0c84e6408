// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is set so that a later get returns it.
package com.samsung.android.knox.net.apn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The device's APN list: created APNs get ids from 1 on; one of them may be the preferred one. */
public class ApnSettingsPolicy {

    private static final Map<Long, ApnSettings> apns = new LinkedHashMap<>();
    private static long nextId = 1;
    private static long preferredId = -1;

    /** Returns the new APN's id, or -1 when it has no apn name. */
    public long createApnSettings(ApnSettings settings) {
        if (settings == null || settings.apn == null) {
            return -1;
        }
        ApnSettings stored = settings.copy();
        stored.id = nextId++;
        apns.put(stored.id, stored);
        return stored.id;
    }

    public ApnSettings getApnSettings(long id) {
        ApnSettings stored = apns.get(id);
        return stored == null ? null : stored.copy();
    }

    public List<ApnSettings> getApnList() {
        List<ApnSettings> list = new ArrayList<>();
        for (ApnSettings stored : apns.values()) {
            list.add(stored.copy());
        }
        return list;
    }

    public boolean deleteApn(long id) {
        if (preferredId == id) {
            preferredId = -1;
        }
        return apns.remove(id) != null;
    }

    public boolean setPreferredApn(long id) {
        if (!apns.containsKey(id)) {
            return false;
        }
        preferredId = id;
        return true;
    }

    public ApnSettings getPreferredApnSettings() {
        return getApnSettings(preferredId);
    }
}
