/*
 * Maps an OMA DM subtree onto Knox Wi-Fi policy and the framework's Wi-Fi configurations. Adds
 * under ".../WifiControl/<x>/<leaf>" fill a static WifiAdminProfile that the SSID leaf creates.
 * Certificate leaves install their certificate at once and record its alias, and proxy leaves
 * apply at once to the network named by the current SSID. An Execute on ".../WifiControl/<x>"
 * creates the profile if Wi-Fi is on; otherwise it broadcasts a notification and saves the profile
 * in a local database. An Execute on ".../Delete" removes the network whose SSID came from Add on
 * Delete/SSID. Get lists network ids as "w_<id>" and reads the fields of a WifiConfiguration
 * looked up by id.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.android.easyapi.device.functions.CertificateInstaller;
import com.android.easyapi.device.functions.GPS;
import com.android.easyapi.device.functions.SamsungPolicyManager;
import com.android.easyapi.device.functions.Wifi;
import com.android.easyapi.device.functions.WifiPolicyController;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.db.WifiConfigDBSamsung;
import com.welrerel.omadm.db.WifiConfigInfoSamsung;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.protocol.util.MobitUtils;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class WifiControl extends OmaTreeNode {

    private static final String TAG = "WifiControl";
    private final String NOTIF_TAG = Wifi.class.getSimpleName();
    private final int NOTIF_ID = 17;

    private static final String Path_WifiControl = "./Ext/Samsung/Policy/WifiControl";
    private static final String Path_AllowUserWifiProfiles = "./Ext/Samsung/Policy/WifiControl/AllowUserWifiProfiles";

// Samsung Info

    private static final String Delete = "Delete";

    private static final String SSID = "SSID";
    private static final String Security = "Security";
    private static final String WEPKeyIndex = "WEPKeyIndex";
    private static final String Hidden = "Hidden";
    private static final String WEPKey = "WEPKey";
    private static final String WPAPreSharedKey = "WPAPreSharedKey";
    private static final String EapType = "EapType";
    private static final String Identity = "Identity";
    private static final String UserCertData = "UserCertData";
    private static final String UserCertPassword = "UserCertPassword";
    private static final String LastAddedId = "LastAddedId";
    private static final String CaCertData = "CaCertData";

    private static final String ProxyState = "ProxyState";
    private static final String ProxyHostname = "ProxyHostname";
    private static final String ProxyPort = "ProxyPort";
    private static final String ProxyBypassList = "ProxyBypassList";

    /**
     * The first group holds the labels GET reports from WifiConfiguration flags; the Samsung group
     * holds the values AddNode writes into the profile.
     */
    private static final String SECURITY_MODE_WPA = "WPA";
    private static final String SECURITY_MODE_SAMSUNG_WPA = "PSK";
    private static final String SECURITY_MODE_WPA_EAP = "WPA_EAP";
    private static final String SECURITY_MODE_IEEE8021X = "IEEE8021X";
    private static final String SECURITY_MODE_NONE = "allow unsecure";
    private static final String SECURITY_MODE_WEP = "WEP";
    private static final String SECURITY_MODE_SAMSUNG_NONE = "NONE";
    private static final String SECURITY_MODE_SAMSUNG_EAP_TLS = "EAP-TLS";

    private static final String UseWPAPSK = "UseWPAPSK";
    /**
     * Separator for proxy bypass entries, used to split them in AddNode and to join them in
     * GetNode.
     */
    private static final String SEP = "\r\n";


    /**
     * Shared by all instances and replaced each time an SSID leaf is added, so SSID must be the
     * first leaf of a network.
     */
    private static WifiAdminProfile wifiProfile;
    private static WifiConfiguration config;
    /**
     * Recorded by Add on Delete/SSID and read by Execute on Delete; it is an empty string after
     * ClearCache.
     */
    private static String deleteSSID = "";
    /**
     * Network id found after the last successful create; -1 when there is none or the lookup
     * threw.
     */
    private static int lastId = -1;
    /**
     * Held until UserCertData arrives, so UserCertPassword has to be added before UserCertData.
     */
    private static String userCertPass = "";

    private Wifi wifi = null;
    private WifiPolicyController mWifiPolicyManager;

    String value = "";

    public WifiControl(Context ctx, OmaTreeEngine omaTreeEngine) {
        super(ctx, omaTreeEngine);
        mWifiPolicyManager = SamsungPolicyManager.getInstance(ctx).getWifiPolicy();
        wifi = new Wifi(ctx);
    }

    @Override
    public int AddNode(OmaTreeItem omaTreeItem) {
        // Only the certificate branches change this. Every other handled leaf either returns early
        // or ends with 200.
        boolean result = true;

        LogUtils.debug(TAG, "Add node is called", context);
        String uri = omaTreeItem.LocURI;
        if (uri.startsWith(Path_WifiControl)) {
            // ".../WifiControl/Net1/Security" becomes ["Net1","Security"]. Only exactly two
            // segments are handled, and apart from "Delete" the first segment is not used.
            String[] split = uri.substring(Path_WifiControl.length() + 1).split("/");
            if (split.length == 2) {
                String value = omaTreeItem.Data;
                if (split[0].equals(Delete) && split[1].equals(SSID)) {
                    // This only records the SSID; the removal itself waits for ExecuteNode on
                    // ".../Delete".
                    deleteSSID = value;
                    LogUtils.debug(TAG, "ADD: delete SSID <" + deleteSSID + ">", context);
                } else if (split[1].equals(SSID)) {
                    wifiProfile = new WifiAdminProfile();
                    // Stored through MobitUtils.quote and passed through MobitUtils.unquote again
                    // when certificate aliases are built.
                    wifiProfile.ssid = MobitUtils.quote(value);
                } else if (split[1].equals(Security)) {
                    // Security is one of {NONE, WEP, PSK, EAP-TLS}
                    wifiProfile.security = SECURITY_MODE_SAMSUNG_NONE;

                    // Matching is by prefix: "WEP104" gives WEP, "PSK2" gives PSK, "EAP-TLS" gives
                    // EAP-TLS, and anything else, for example "WPA", stays NONE.
                    if (value.startsWith(SECURITY_MODE_WEP)) {
                        wifiProfile.security = SECURITY_MODE_WEP;
                    } else if (value.startsWith(SECURITY_MODE_SAMSUNG_WPA)) {
                        wifiProfile.security = SECURITY_MODE_SAMSUNG_WPA;
                    } else if (value.startsWith(SECURITY_MODE_SAMSUNG_EAP_TLS)) {
                        wifiProfile.security = SECURITY_MODE_SAMSUNG_EAP_TLS;
                    }
                } else if (split[1].equals(WEPKeyIndex)) {
                    // The incoming index is shifted up by one, so "0" becomes wepKeyId 1. A
                    // non-numeric value throws NumberFormatException out of AddNode.
                    wifiProfile.wepKeyId = 1 + Integer.parseInt(value);
                } else if (split[1].equals(Hidden)) {
                    // bypass this node for now
                } else if (split[1].equals(WEPKey)) {
                    wifiProfile.wepKey1 = MobitUtils.processWepKey(value);
                } else if (split[1].equals(WPAPreSharedKey)) {
                    wifiProfile.psk = MobitUtils.quote(value);
                } else if (split[1].equals(Identity)) {
                    wifiProfile.userIdentity = value;
                } else if (split[1].equals(UserCertPassword)) {
                    userCertPass = value;
                } else if (split[1].equals(UserCertData)) {
                    byte[] data = Base64.decode(value, Base64.DEFAULT);

                    try {
                        // The alias joins the unquoted SSID, the security mode and a suffix, so
                        // SSID "Office" with EAP-TLS gives "Office_EAP-TLS_usercert". SSID and
                        // Security must therefore be added before the certificate.
                        String alias = MobitUtils.unquote(wifiProfile.ssid) + "_" + wifiProfile.security + "_usercert";

                        CertificateInstaller ci = SamsungPolicyManager.getInstance(context).getCertificateInstaller();

                        boolean installResult = false;
                        // Installation is tried only when getStatus returns 1; otherwise
                        // installResult stays false and the Add answers 401.
                        if (1 == ci.getStatus()) {
                            LogUtils.debug(TAG, "Installing user Cert", context);
                            // The PKCS12 blob is opened with the password stored earlier from the
                            // UserCertPassword leaf.
                            installResult = ci.install("PKCS12", data,
                                    alias, userCertPass, 2);
                            LogUtils.debug(TAG, "Result: " + installResult, context);
                        }

                        if (installResult) {
                            // The alias goes into the profile only after a successful install, so
                            // the profile never names a certificate that failed to install.
                            wifiProfile.clientCertification = alias;
                        }

                        result = installResult;
                    } catch (SecurityException e) {
                        LogUtils.error(TAG, "SecurityException: " + e);
                        result = false;
                    }

                } else if (split[1].equals(CaCertData)) {
                    byte[] data = Base64.decode(value, Base64.DEFAULT);

                    try {
                        String alias = MobitUtils.unquote(wifiProfile.ssid) + "_" + wifiProfile.security + "_cacert";

                        CertificateInstaller ci = SamsungPolicyManager.getInstance(context).getCertificateInstaller();

                        boolean installResult = false;
                        if (1 == ci.getStatus()) {
                            LogUtils.debug(TAG, "Installing ca Cert", context);
                            // The CA certificate is installed as type "CERT" with an empty
                            // password, under an alias ending in "_cacert".
                            installResult = ci.install("CERT", data, alias, "", 2);
                            LogUtils.debug(TAG, "Result: " + installResult, context);
                        }

                        if (installResult) {
                            wifiProfile.caCertificate = alias;
                        }

                        result = installResult;
                    } catch (SecurityException e) {
                        LogUtils.error(TAG, "SecurityException: " + e);
                        result = false;
                    }

                } else if (split[1].equals(ProxyState)) {
                    boolean useProxy = value.equals("1");
                    boolean ok = false;
                    // Proxy leaves act on the network named by the current profile's SSID right
                    // away, not at Execute, and answer with their own status.
                    ok = mWifiPolicyManager.setNetworkProxyEnabled(wifiProfile.ssid, useProxy);
                    return ok ? 200 : 401;

                } else if (split[1].equals(ProxyHostname)) {
                    boolean ok = false;
                    ok = mWifiPolicyManager.setNetworkProxyHostName(wifiProfile.ssid, value);
                    return ok ? 200 : 401;

                } else if (split[1].equals(ProxyPort)) {
                    boolean ok = false;
                    // A non-numeric port throws NumberFormatException out of AddNode.
                    ok = mWifiPolicyManager.setNetworkProxyPort(wifiProfile.ssid, Integer.parseInt(value));
                    return ok ? 200 : 401;

                } else if (split[1].equals(ProxyBypassList)) {
                    boolean ok = true;

                    if (value != null) {
                        // "a.com\r\nb.com" makes two calls. The results are ANDed, so one failure
                        // gives 401 while the remaining entries are still tried.
                        String[] portions = value.split(SEP);
                        for (String portion : portions) {
                            ok &= mWifiPolicyManager.addUrlForNetworkProxyBypass(wifiProfile.ssid, portion);
                        }
                    }

                    return ok ? 200 : 401;
                } else {
                    // An unknown leaf name answers 405.
                    return 405;
                }

                return (result ? 200 : 401);
            }
        }

        // LocURI not supported
        return 405;
    }

    @Override
    public void ClearCache() {
        // Clears all five static fields, so the next network must start again with an SSID Add.
        wifiProfile = null;
        lastId = -1;
        config = null;
        userCertPass = "";
        deleteSSID = "";
    }

    @Override
    public void CommitAdd(OmaTreeItem omaTreeItem) {

    }

    @Override
    public int ReplaceNode(OmaTreeItem omaTreeItem) {
        int result = -1;
        // Matched case-insensitively. A value of 1 allows user profiles, any other integer
        // disallows them, and a non-integer throws.
        if (Path_AllowUserWifiProfiles.equalsIgnoreCase(omaTreeItem.LocURI)) {
            boolean dataIsEnabled = Integer.parseInt(omaTreeItem.Data) == 1;

            boolean status = mWifiPolicyManager.setAllowUserProfiles(dataIsEnabled);
            result = (status ? 200 : 401);
        } else {
            result = 405;
        }

        return result;
    }

    /*
    URI : ./Ext/Samsung/Policy/WifiControl/w_<Network ID>
    */
    @Override
    public int DeleteNode(String uri) {
        // For ".../w_5", substring(2) drops the first two characters whatever they are, and
        // network id 5 is deleted. Only one-segment URIs are handled.
        if (uri.startsWith(Path_WifiControl + "/")) {
            String[] split = uri.substring(Path_WifiControl.length() + 1).split("/");

            if (split.length == 1) {
                int id = Integer.parseInt(split[0].substring(2));
                boolean status = wifi.delete(id);
                return (status ? 200 : 401);
            }
        }

        return 405;
    }

    @Override
    public int ExecuteNode(String uri) {

        int result_code = 200;
        boolean result = false;

        if (uri.startsWith(Path_WifiControl)) {
            String[] split = uri.substring(Path_WifiControl.length() + 1).split("/");

            if (split.length == 1) {
                if (split[0].equals(Delete)) {
                    // Uses the SSID recorded by Add on Delete/SSID.
                    result = mWifiPolicyManager.removeNetworkConfiguration(deleteSSID);

                    LogUtils.debug(TAG, "EXEC: delete SSID <"+ deleteSSID +"> Result: "+ result, context);
                    result_code = result ? 200 : 401;

                } else {
                    // add SSID
                    if (wifi.isEnabled()) {
                        // wifi is enabled. Go create it
                        LogUtils.info("WIFINotif", "adding it and showing notif", context);
                        try {
                            result = mWifiPolicyManager.setWifiProfile(wifiProfile);

                        } catch (SecurityException e) {
                            String logMessage = "Message: " + e.getMessage();
                            LogUtils.info("WifiControl", logMessage, context);
                            // A SecurityException answers 401 without touching lastId.
                            return 401;
                        }

                        LogUtils.debug(TAG, "Creating wifi profile: " + result, context);

                        if (result) {
                            // retrieve Id
                            try {
                                // lastId is set from the lookup. If it throws, lastId is reset
                                // to -1 and the result stays 200.
                                lastId = wifi.getConfigurationBySsid(wifiProfile.ssid).networkId;
                                LogUtils.debug(TAG, "Retrieved Network Id: " + lastId, context);
                            } catch (Exception e) {
                                lastId = -1;
                                LogUtils.debug("wifiControl", "Exception in wifiControl reading the configs", context);
                            }
                        }

                        result_code = result ? 200 : 401;
                    } else {
                        // wifi is disabled. Show notification and store the profile
                        LogUtils.warn(TAG, "It is disabled", context);

                        // With Wi-Fi off, nothing is applied. The SSID goes out in a notification
                        // broadcast, the profile's fields are copied into a database row, and the
                        // call answers 200 with lastId unchanged.
                        EventsBroadcaster.broadcastCreateWifiNotification(context, wifiProfile.ssid);

                        LogUtils.info(TAG, "Before making wifi object", context);

                        WifiConfigInfoSamsung wi = new WifiConfigInfoSamsung();

                        wi.ssid = wifiProfile.ssid;
                        wi.user_identity = wifiProfile.userIdentity;
                        wi.ca_certificate = wifiProfile.caCertificate;
                        wi.client_certificate = wifiProfile.clientCertification;
                        wi.wepkey_id = wifiProfile.wepKeyId;
                        wi.wepkey1 = wifiProfile.wepKey1;
                        wi.security = wifiProfile.security;
                        wi.preSharedKey = wifiProfile.psk;

                        LogUtils.info(TAG, "Before adding to DB", context);

                        // The database is opened for this single insert and closed straight after.
                        WifiConfigDBSamsung db = WifiConfigDBSamsung.open(context);
                        db.add(wi);
                        db.close();

                        LogUtils.info(TAG, "After adding to DB", context);

                        result_code = 200;

                    }
                }

                return result_code;
            }
        }

        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String uri) throws Exception {
        /*

                uri	./Ext/Samsung/Policy/WifiControl/<Node ID>/<Node Name>/

                example	./Ext/Samsung/Policy/WifiControl/w_2/Security/
         */

        if (Path_WifiControl.equals(uri)) { // return list of available WifiIds. Need GPS on
            // On API 29 and 30 the network list needs location on. Without it the node value is
            // "e427" instead of a list.
            int SDKVersion = Build.VERSION.SDK_INT;
            if (SDKVersion == Build.VERSION_CODES.Q || SDKVersion == Build.VERSION_CODES.R) {
                LogUtils.info(TAG, "WE are 29 or 30", context);
                
                GPS gps = engine.getFunction(GPS.class);

                if (!gps.isEnabled()) {
                    LogUtils.info(TAG, "gps is not enabled", context);
                    return new OmaTreeItem(uri, "node", null, "e427");

                }
                LogUtils.info(TAG, "gps is enabled", context);
            } else {
                LogUtils.info(TAG, "WE are not 29 nor 30", context);
            }

            List<String> nodeItems = new LinkedList<>();

            // get wifi ids
            if (wifi.getState() == WifiManager.WIFI_STATE_ENABLED) {
                wifi.refresh();
                for (Integer u : wifi.getIds()) {
                    // ids are prefixed with "w_"; the prefix is stripped when a node is read
                    nodeItems.add("w_" + u);
                }
            }

            return new OmaTreeItem(uri, "chr", null, TextUtils.join("/", nodeItems));

        } else if (Path_AllowUserWifiProfiles.equalsIgnoreCase(uri)) {
            boolean allowed = mWifiPolicyManager.isAllowUserProfiles();
            // Reported as "1" or "0".
            int dataValue = allowed ? 1 : 0;

            return new OmaTreeItem(uri, "node", null, dataValue + "");
        }


        // Every other URI is taken as a child of the root and the root prefix is stripped before
        // splitting.
        String[] split = uri.substring(Path_WifiControl.length() + 1).split("/");
        if (split.length == 1) {
            if (split[0].equals(LastAddedId)) {

                // With nothing created yet this reads "w_-1".
                return new OmaTreeItem(uri, "chr", null, "w_" + lastId);
            }

            // Any other single segment is treated as a network and answers with the list of its
            // readable leaves, joined by "/".
            String[] strings = new String[]{
                    SSID,
                    Security,
                    ProxyState,
                    ProxyHostname,
                    ProxyPort,
                    ProxyBypassList
            };

            List<String> nodeItems = Arrays.asList(strings);

            return new OmaTreeItem(uri, "node", null, TextUtils.join("/", nodeItems));

        } else if (split.length == 2) {
            // As in DeleteNode, the first two characters of the id segment are dropped. The found
            // configuration is kept in the static field, and a missing one makes the read return
            // null.
            int id = Integer.parseInt(split[0].substring(2));
            LogUtils.debug(TAG, "Read on ID: " + id, context);

            config = wifi.getConfigurationById(id);

            if (config == null) {
                LogUtils.info(TAG, "Config not found", context);
                return null;
            }

            String node = split[1];

            if (node.equals(SSID)) {
                String value = MobitUtils.unquote(config.SSID);
                return new OmaTreeItem(uri, "node", null, value);
            } else if (node.equals(Security)) {
                // Reported when none of the checked flags is set.
                String value = SECURITY_MODE_NONE;
                // The order decides overlapping cases: shared-key auth counts as WEP first, then
                // PSK. EAP is reported when WPA_EAP is set, and IEEE8021X alone comes last.
                if (config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED)) {
                    value = SECURITY_MODE_WEP;
                } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                    value = SECURITY_MODE_WPA;
                } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
                    value = SECURITY_MODE_WPA_EAP;
                } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                    value = SECURITY_MODE_IEEE8021X;
                }

                return new OmaTreeItem(uri, "node", null, value);
            } else if (node.equals(WEPKeyIndex)) {
                // The framework's transmit key index is reported as it is stored.
                String value = "" + config.wepTxKeyIndex;
                return new OmaTreeItem(uri, "node", null, value);
            } else if (node.equals(Hidden)) {
                // Reported as "true" or "false", unlike the "1"/"0" used for proxy state.
                String value = "" + config.hiddenSSID;
                return new OmaTreeItem(uri, "node", null, value);
            } else if (node.equals(WEPKey)) {
                // Only the first WEP key slot is read.
                String value = config.wepKeys[0];
                return new OmaTreeItem(uri, "node", null, value);
            } else if (node.equals(WPAPreSharedKey)) {
                String value = config.preSharedKey;
                return new OmaTreeItem(uri, "node", null, value);
            } else if (node.equals(EapType)) {
                // Stays empty when the network has no enterprise configuration; otherwise it holds
                // the EAP method number.
                String value = "";
                if (config.enterpriseConfig != null) {
                    value = "" + config.enterpriseConfig.getEapMethod();
                }

                return new OmaTreeItem(uri, "node", null, value);
            } else if (node.equals(Identity)) {
                String value = "";
                if (config.enterpriseConfig != null) {
                    value = "" + config.enterpriseConfig.getIdentity();
                }
                return new OmaTreeItem(uri, "node", null, value);
            } else if (node.equals(UserCertPassword)) {
                String value = "";
                if (config.enterpriseConfig != null) {
                    value = "" + config.enterpriseConfig.getPassword();
                }
                return new OmaTreeItem(uri, "node", null, value);
            } else if (node.equals(ProxyState)) {
                // The proxy getters are keyed by the SSID string exactly as the framework
                // configuration stores it.
                boolean state = mWifiPolicyManager.isNetworkProxyEnabled(config.SSID);
                String value = (state ? "1" : "0");
                return new OmaTreeItem(uri, "node", null, value);

            } else if (node.equals(ProxyHostname)) {
                String value = mWifiPolicyManager.getNetworkProxyHostName(config.SSID);
                return new OmaTreeItem(uri, "node", null, value);

            } else if (node.equals(ProxyPort)) {
                int port = mWifiPolicyManager.getNetworkProxyPort(config.SSID);
                String value = ("" + port);
                return new OmaTreeItem(uri, "node", null, value);

            } else if (node.equals(ProxyBypassList)) {
                List<String> list = mWifiPolicyManager.getUrlsFromNetworkProxyBypassList(config.SSID);
                // Joined with CRLF, the same separator AddNode splits on.
                String value = TextUtils.join(SEP, list);
                return new OmaTreeItem(uri, "node", null, value);
            }
        }

        // More than two segments, or an unknown leaf name, gives null.
        return null;
    }


}
