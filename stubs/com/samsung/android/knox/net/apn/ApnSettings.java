// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls.
package com.samsung.android.knox.net.apn;

/** One access point, as the policy stores it; id is given by the policy on create. */
public class ApnSettings {
    public long id = -1;
    public String name;
    public String apn;
    public String mcc;
    public String mnc;
    public String user;
    public String password;
    public String server;
    public String proxy;
    public int port = -1;
    public String mmsc;
    public String mmsProxy;
    public String mmsPort;
    public int authType = -1;
    public String type;
    public String protocol;
    public String roamingProtocol;
}
