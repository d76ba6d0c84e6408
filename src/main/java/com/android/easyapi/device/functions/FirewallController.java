/*
 * Controls the Knox firewall and global proxy: turning the firewall on or off, setting or reading
 * a denied-domain list that applies to all apps, clearing domain rules, and setting, reading or
 * clearing a global proxy. Firewall calls return FirewallResponse values that are reduced to a
 * boolean here. Proxy calls return an int, which is compared with 1 to decide success.
 */
package com.android.easyapi.device.functions;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;

import java.util.ArrayList;
import java.util.List;

public class FirewallController implements FirewallApi {

    private Firewall firewall;
    private GlobalProxy globalProxy;

    FirewallController(EnterpriseDeviceManager edm) {
        this.firewall = edm.getFirewall();
        this.globalProxy = edm.getGlobalProxy();
    }

    @Override
    public ProxyProperties getProxy() {
        return this.globalProxy.getGlobalProxy();
    }

    @Override
    public List<String> getDenyDomains() {
        // Reads only the first rule in the policy's rule list; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return this.firewall.getDomainFilterRules(null).get(0).getDenyDomains();
    }

    @Override
    public boolean setDenyDomains(List<String> domains) {
        // The "*" package pattern makes the single rule cover every app, with an empty exception
        // list.
        AppIdentity computeAppIdentity = new AppIdentity("*", null);
        List<String> exceptDomains = new ArrayList<String>();
        List<DomainFilterRule> rules = new ArrayList<DomainFilterRule>();
        rules.add(new DomainFilterRule(computeAppIdentity, domains, exceptDomains));
        // Only the first response is checked, and NO_CHANGES is treated the same as SUCCESS.
        switch (this.firewall.addDomainFilterRules(rules)[0].getResult()) {
            case SUCCESS:
            case NO_CHANGES:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isEnabled() {
        return this.firewall.isFirewallEnabled();
    }

    @Override
    public boolean setFirewallEnabled(boolean enabled) {
        return this.firewall.enableFirewall(enabled).getResult().equals(FirewallResponse.Result.SUCCESS);
    }

    @Override
    public boolean setProxy(String hostname, int port, List<String> exclusionList) {
        ProxyProperties proxySettings = new ProxyProperties();
        proxySettings.setHostname(hostname);
        proxySettings.setPortNumber(port);
        proxySettings.setExclusionList(exclusionList);
        return globalProxy.setGlobalProxy(proxySettings) == 1;
    }

    @Override
    public boolean clearProxy() {
        // Passing null properties asks the policy to remove the global proxy; the same comparison
        // with 1 decides success.
        return globalProxy.setGlobalProxy(null) == 1;
    }

    public boolean clearDomainRules() {
        FirewallResponse response = this.firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL)[0];
        switch (response.getResult()) {
            case SUCCESS:
            case NO_CHANGES:
                return true;
            default:
                return false;
        }
    }

}
