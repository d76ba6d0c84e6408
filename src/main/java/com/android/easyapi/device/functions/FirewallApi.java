package com.android.easyapi.device.functions;

import com.samsung.android.knox.net.ProxyProperties;
import java.util.List;

/**
 * The calls FirewallController makes available.
 */
public interface FirewallApi {

    ProxyProperties getProxy();

    List<String> getDenyDomains();

    boolean setDenyDomains(List<String> domains);

    boolean isEnabled();

    boolean setFirewallEnabled(boolean enabled);

    boolean setProxy(String hostname, int port, List<String> exclusionList);

    boolean clearProxy();
}
