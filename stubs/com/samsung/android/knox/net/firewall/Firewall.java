// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is set so that a later get returns it.
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.List;

/** The device's firewall switch and its domain rules. */
public class Firewall {

    private static boolean enabled = false;
    private static final List<DomainFilterRule> rules = new ArrayList<>();

    public FirewallResponse enableFirewall(boolean enable) {
        enabled = enable;
        return new FirewallResponse(FirewallResponse.Result.SUCCESS);
    }

    public boolean isFirewallEnabled() {
        return enabled;
    }

    public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> newRules) {
        FirewallResponse[] responses = new FirewallResponse[newRules.size()];
        for (int i = 0; i < responses.length; i++) {
            rules.add(newRules.get(i));
            responses[i] = new FirewallResponse(FirewallResponse.Result.SUCCESS);
        }
        return responses;
    }

    /** The rules of the given packages, or all rules for null. */
    public List<DomainFilterRule> getDomainFilterRules(List<String> packageNames) {
        List<DomainFilterRule> result = new ArrayList<>();
        for (DomainFilterRule rule : rules) {
            if (packageNames == null || packageNames.contains(rule.getApplication().getPackageName())) {
                result.add(rule);
            }
        }
        return result;
    }

    /** Removes the rules of the given packages, or every rule for CLEAR_ALL. */
    public FirewallResponse[] removeDomainFilterRules(List<String> packageNames) {
        boolean removed = packageNames == DomainFilterRule.CLEAR_ALL && !rules.isEmpty();
        if (packageNames == DomainFilterRule.CLEAR_ALL) {
            rules.clear();
        } else {
            for (int i = rules.size() - 1; i >= 0; i--) {
                if (packageNames.contains(rules.get(i).getApplication().getPackageName())) {
                    rules.remove(i);
                    removed = true;
                }
            }
        }
        return new FirewallResponse[] { new FirewallResponse(removed ? FirewallResponse.Result.SUCCESS
                : FirewallResponse.Result.NO_CHANGES) };
    }
}
