// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls.
package com.samsung.android.knox.net.wifi;

import java.util.ArrayList;
import java.util.List;

/** One Wi-Fi network as the admin sets it: security is NONE, WEP, PSK or EAP-TLS. */
public class WifiAdminProfile {
    public String ssid;
    public String security;
    public String psk;
    public int wepKeyId;
    public String wepKey1;
    public String userIdentity;
    public String clientCertification;
    public String caCertificate;
    public int proxyState;
    public String proxyHostname;
    public int proxyPort;
    public List<String> proxyBypassList = new ArrayList<>();
}
