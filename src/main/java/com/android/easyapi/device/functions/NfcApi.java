package com.android.easyapi.device.functions;

import com.samsung.android.knox.net.ProxyProperties;

/**
 * The calls NfcProxyController makes available.
 */
public interface NfcApi {

    ProxyProperties getProxy();

    boolean isNfcStateChangeAllowed();

    boolean setNfcStateChangeAllowed(boolean enabled);

    int setProxy(ProxyProperties properties);
}
