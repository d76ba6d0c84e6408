// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is set so that a later get returns it.
package com.samsung.android.knox.net;

/** The device-wide proxy; null when none is set. */
public class GlobalProxy {

    private static ProxyProperties proxy;

    /** Sets the proxy, or clears it when given null; returns 1 when done, -1 for a proxy with no host. */
    public int setGlobalProxy(ProxyProperties properties) {
        if (properties != null && properties.getHostname() == null) {
            return -1;
        }
        proxy = properties == null ? null : properties.copy();
        return 1;
    }

    public ProxyProperties getGlobalProxy() {
        return proxy == null ? null : proxy.copy();
    }
}
