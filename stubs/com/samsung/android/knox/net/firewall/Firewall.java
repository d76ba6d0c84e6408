// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.net.firewall;

import java.util.List;

/** The device's firewall switch and its domain rules. */
public class Firewall {

    public FirewallResponse enableFirewall(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean isFirewallEnabled() {
        throw new SecurityException("Knox licence not activated");
    }

    public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> newRules) {
        throw new SecurityException("Knox licence not activated");
    }

    public List<DomainFilterRule> getDomainFilterRules(List<String> packageNames) {
        throw new SecurityException("Knox licence not activated");
    }

    public FirewallResponse[] removeDomainFilterRules(List<String> packageNames) {
        throw new SecurityException("Knox licence not activated");
    }
}
