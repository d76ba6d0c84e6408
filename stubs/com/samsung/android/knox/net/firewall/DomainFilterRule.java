// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.List;

/** Domains an application may not reach, and exceptions to them. */
public class DomainFilterRule {

    /** Package list that stands for every rule, for removeDomainFilterRules. */
    public static final List<String> CLEAR_ALL = new ArrayList<>();

    private final List<String> denyDomains;

    public DomainFilterRule(AppIdentity application, List<String> denyDomains, List<String> allowDomains) {
        this.denyDomains = new ArrayList<>(denyDomains);
    }

    public List<String> getDenyDomains() {
        return new ArrayList<>(denyDomains);
    }
}
