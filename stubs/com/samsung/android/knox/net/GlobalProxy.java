// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.net;

/** The device-wide proxy. */
public class GlobalProxy {

    public int setGlobalProxy(ProxyProperties properties) {
        throw new SecurityException("Knox licence not activated");
    }

    public ProxyProperties getGlobalProxy() {
        throw new SecurityException("Knox licence not activated");
    }
}
