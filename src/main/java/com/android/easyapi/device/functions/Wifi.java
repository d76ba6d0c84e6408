/*
 * Manages Wi-Fi networks through WifiManager. Configured networks are cached in the inherited data
 * map keyed by networkId; the map is filled on reload, and add and delete change it. add takes one
 * of two paths: with Wi-Fi on it registers the network with the platform; with Wi-Fi off it
 * broadcasts the SSID and stores the network's settings in ConfigDatabase instead. The lookup
 * helpers read the live platform list rather than the cache. Other helpers build SIM-based
 * enterprise settings, copy configurations, submit network suggestions on newer releases and
 * report signal strength. The constructor reloads once, so the cache is filled from the start.
 */
package com.android.easyapi.device.functions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.provider.Settings;

import com.android.easyapi.R;
import com.android.easyapi.database.NetworkEntry;
import com.android.easyapi.database.ConfigDatabase;
import com.android.easyapi.device.utils.IdentifiableStore;
import com.android.easyapi.device.utils.RefreshableDataCacher;
import com.android.easyapi.device.utils.Switchable;
import com.android.easyapi.utils.CertificateUtils;
import com.android.easyapi.utils.LogUtils;


import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public class Wifi extends RefreshableDataCacher<Integer, WifiConfiguration>
        implements IdentifiableStore<Integer, WifiConfiguration>, Switchable, DeviceFunction {

    public static final int EAP_NONE = 0;
    public static final int EAP_PEAP = 1;
    public static final int EAP_TLS = 2;
    public static final int EAP_TTLS = 3;
    public static final int EAP_SIM = 4;
    private static final String KEY_PRIVATE_KEY = "private_key";
    private static final String KEY_PHASE2 = "phase2";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_IDENTITY = "identity";
    private static final String KEY_EAP = "eap";
    private static final String KEY_CLIENT_CERT = "client_cert";
    private static final String KEY_CA_CERT = "ca_cert";
    private static final String KEY_ANONYMOUS_IDENTITY = "anonymous_identity";
    /**
     * Log tag used by configureEnterprise and add.
     */
    private final String tag = "Orvel";
    private final String enterpriseFieldClassName = "android.net.wifi.WifiConfiguration$EnterpriseField";
    private final String className = Wifi.class.getSimpleName();
    private WifiManager wifiManager;
    /**
     * Compared with simMethod in configureEnterprise; only this exact value turns on the SIM
     * setup.
     */
    public final String simKey = "SIM";
    private final int defaultEapType = 0x11;

    public Wifi(Context context) {
        super(context);
        // Taken from the given context and used by every method except addSuggestion, which gets
        // its own manager from the application context.
        this.wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // Reload runs last, after wifiManager is set, because onLoad reads from it.
        this.reload();
    }

    public WifiInfo getWifiInfo() {
        return this.wifiManager.getConnectionInfo();
    }

    public String getSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        return info.getSSID();
    }

    /**
     * Reads the live platform list, not the cache, so it sees networks added since the last
     * reload. A null list or an id that matches nothing gives null.
     */
    public WifiConfiguration getConfigurationById(int netId) {
        List<WifiConfiguration> configurations = getConfiguredNetworks();
        if (configurations == null) {
            return null;
        }
        for (WifiConfiguration configuration : configurations) {
            int id = configuration.networkId;
            if (id == netId) {
                return configuration;
            }
        }
        return null;
    }

    public WifiConfiguration getConfigurationBySsid(String SSID) {
        int index = -1;
        List<WifiConfiguration> configurationList = getConfiguredNetworks();
        if (configurationList == null) {
            return null;
        }
        for (WifiConfiguration configuration : configurationList) {
            // Each match overwrites index, so when several networks share an SSID the last one in
            // the list is returned. The comparison is exact and case-sensitive.
            if (configuration.SSID.equals(SSID)) {
                index = configurationList.indexOf(configuration);
            }
        }
        return index > -1 ? configurationList.get(index) : null;
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return this.wifiManager.getConfiguredNetworks();
    }

    public WifiConfiguration configureEnterprise(WifiConfiguration wifiConfig,
                                                 String simMethod, int eapMETHOD) {

        // The settings are applied only when simMethod equals simKey. simMethod must not be null,
        // because equals is called on it.
        if (!simMethod.equals("") && simMethod.equals(this.simKey)) {
            // Bits are only added to the existing BitSets, never cleared, so any bits already set
            // on wifiConfig stay set. The same object is changed and also returned.
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;

            // A fresh WifiEnterpriseConfig replaces any earlier one, so an identity or
            // certificates set before on wifiConfig are dropped; eapMETHOD is passed through
            // without checking.
            WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
            enterpriseConfig.setEapMethod(eapMETHOD);
            wifiConfig.enterpriseConfig = enterpriseConfig;
            wifiConfig.hiddenSSID = true;

        } else {
            // Otherwise the configuration comes back as it arrived, and only a warning is logged.
            LogUtils.warn(tag, "Eap Method null or not supported!", context);
        }
        return wifiConfig;
    }

    @Override
    public boolean update(Integer keyId, WifiConfiguration configuration) {
        // Writes the key into the caller's object and maps a -1 from updateNetwork to false. The
        // data map is not changed here; the next reload picks up the update.
        configuration.networkId = keyId;
        return this.wifiManager.updateNetwork(configuration) != -1;
    }

    @Override
    public void start() {
        // The result of setWifiEnabled only goes into the log; start returns nothing, so callers
        // check isEnabled or getState afterwards.
        LogUtils.info(className,
                "Enabling wifi result: " + wifiManager.setWifiEnabled(true),
                context);
    }

    public int getState() {
        return wifiManager.getWifiState();
    }

    @Override
    public boolean isEnabled() {
        return this.wifiManager.isWifiEnabled();
    }

    @Override
    public void stop() {
        LogUtils.info(className,
                "Disabling wifi result: " + wifiManager.setWifiEnabled(false),
                context);
    }

    @Override
    protected void onLoad() {
        LogUtils.debug("WifiPreference", "WIFI: REFRESHED", context);
        // The map is refilled from the platform list after the reset; a null list returns right
        // after the reset.
        resetState();
        List<WifiConfiguration> configs = this.wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        for (WifiConfiguration config : configs) {
            // Keyed by networkId; if an id appears twice, the later configuration replaces the
            // earlier one.
            data.put(config.networkId, config);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TrustedNetworks:\n");
        // Lists the cached configurations as of the last load, followed by the live enabled state
        // and SSID.
        for (Integer key : data.keySet()) {
            sb.append(data.get(key) + "\n");
        }
        sb.append("\n").append("isEnabled: " + this.isEnabled() + "\n")
                .append("SSID: " + this.getSsid() + "\n");
        return sb.toString();
    }

    @Override
    protected Class<Integer> getKeyClass() {
        return Integer.class;
    }

    public Integer addSuggestion(WifiNetworkSuggestion suggestion) {
        Integer status;
        // Below API level 29 no call is made and 501 is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // With Wi-Fi off, the suggestion is still submitted, but the platform's status is not
            // read and -500 is returned.
            if (!this.isEnabled()) {
                List<WifiNetworkSuggestion> suggestions1 = new ArrayList<WifiNetworkSuggestion>();
                suggestions1.add(suggestion);
                final WifiManager wifiManager = (WifiManager) context
                        .getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    wifiManager.addNetworkSuggestions(suggestions1);
                }
                status = -500;
            } else {
                // With Wi-Fi on, the status from addNetworkSuggestions only goes into the log; 200
                // is returned even when that status reports a failure or no manager was found.
                List<WifiNetworkSuggestion> suggestions1 = Collections.singletonList(suggestion);
                final WifiManager wifiManager = (WifiManager) context
                        .getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    LogUtils.info(";OrvelWifiQ", "adding suggestion now", context);
                    LogUtils.info("OrvelWifiQ", "List has: " + suggestions1.get(0).toString(), context);
                    int status2 = wifiManager.addNetworkSuggestions(suggestions1);
                    LogUtils.info("OrvelWifiQ", "Result is: " + status2, context);
                }
                status = 200;
            }
        } else {
            status = 501;
        }
        return status;
    }

    /**
     * With Wi-Fi off, nothing goes to the platform. The network's fields are copied into a
     * ConfigDatabase entry and -500 is returned. With Wi-Fi on, the network is added, enabled and
     * cached, and its new id is returned.
     */
    @Override
    public Integer add(WifiConfiguration configuration) {
        // This path stops after the database insert and never calls the platform, so the data map
        // is not changed.
        if (!this.isEnabled()) {
            LogUtils.debug(tag, "It is not enabled", context);
            Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent wifiPendingIntent = PendingIntent.getActivity(context, 0, wifiIntent, PendingIntent.FLAG_IMMUTABLE);

            String notifBody = context
                    .getString(R.string.notif_add_wifi_config_body_part1).replace(
                            "%s", configuration.SSID);
            // The app's receiver posts the "turn on Wi-Fi" notice for this SSID.
            context.sendBroadcast(new Intent("create_wifi").putExtra("ssid", configuration.SSID));
            LogUtils.debug(tag, "Notification Launched, Beginnning database filling", context);

            NetworkEntry addnetwork = new NetworkEntry();

            /* SSID */
            addnetwork.ssid = configuration.SSID;
            LogUtils.debug(tag, "Sesid: " + addnetwork.ssid, context);
            /* Auth Algo */
            BitSet bitSet = new BitSet();
            bitSet.set(WifiConfiguration.AuthAlgorithm.SHARED);
            LogUtils.debug(tag, "Comparing: " + configuration.allowedAuthAlgorithms + " to " + bitSet, context);
            // An auth algorithm is recorded only when the set is exactly {SHARED}; {OPEN, SHARED}
            // or an empty set leave the entry's field at its default.
            if (configuration.allowedAuthAlgorithms.equals(bitSet)) {
                addnetwork.authAlgorithm = WifiConfiguration.AuthAlgorithm.SHARED;
            }
            bitSet.clear();
            LogUtils.debug(tag, "AuthAlgo: " + addnetwork.authAlgorithm, context);

            // The key-management checks run in order, each needs an exact BitSet match, and a
            // later match overwrites an earlier one. For example, {WPA_EAP, IEEE8021X} fails the
            // first test, matches once IEEE8021X is added to the probe, and is stored as WPA_EAP.
            // {IEEE8021X} alone is stored as IEEE8021X, and any other combination leaves the
            // default.
            bitSet.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            LogUtils.debug(tag, "CompareBitSet: " + bitSet, context);
            /* Allowed Key Management */
            LogUtils.debug(tag, "Comparing: " + configuration.allowedKeyManagement + " to " + bitSet, context);
            if (configuration.allowedKeyManagement.equals(bitSet)) {
                addnetwork.keyManagement = WifiConfiguration.KeyMgmt.WPA_EAP;
            }
            // The probe is not cleared before this bit is added, so it is {WPA_EAP, IEEE8021X}
            // here.
            bitSet.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            if (configuration.allowedKeyManagement.equals(bitSet)) {
                addnetwork.keyManagement = WifiConfiguration.KeyMgmt.WPA_EAP;
            }
            bitSet.clear();

            bitSet.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            LogUtils.debug(tag, "CompareBitSet: " + bitSet + " / " + bitSet.get(0, bitSet.length()), context);
            LogUtils.debug(tag, "Comparing: " + configuration.allowedKeyManagement + " to " + bitSet, context);
            if (configuration.allowedKeyManagement.equals(bitSet)) {
                addnetwork.keyManagement = WifiConfiguration.KeyMgmt.WPA_PSK;
            }
            bitSet.clear();


            bitSet.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            if (configuration.allowedKeyManagement.equals(bitSet)) {
                addnetwork.keyManagement = WifiConfiguration.KeyMgmt.IEEE8021X;
            }
            bitSet.clear();

            LogUtils.debug(tag, "AllowedKeyM: " + addnetwork.keyManagement, context);
            /* Pre Shared Key */
            String psk = configuration.preSharedKey;
            // A null key is stored as an empty string, so the entry never holds null here.
            addnetwork.preSharedKey = psk == null ? "" : psk;
            LogUtils.debug(tag, "PSK: [hidden]", context);

            /* WEP Key index */
            addnetwork.wepTxKeyIndex = configuration.wepTxKeyIndex;
            LogUtils.debug(tag, "WepKeyInd: " + addnetwork.wepTxKeyIndex, context);
            /* WepKey */
            addnetwork.wepKey = configuration.wepKeys[0];
            LogUtils.debug(tag, "WepKey1: [hidden]", context);

            /* EAP KEYS */
            /* EAP Method */
            addnetwork.eapMethod = configuration.enterpriseConfig.getEapMethod();
            LogUtils.debug(tag, "EapMeth: " + addnetwork.eapMethod, context);
            addnetwork.identity = configuration.enterpriseConfig.getIdentity();
            LogUtils.debug(tag, "Identity: " + addnetwork.identity, context);
            addnetwork.password = configuration.enterpriseConfig.getPassword();
            LogUtils.debug(tag, "Password: [hidden]", context);
            try {
                // A certificate is stored as Base64 of its encoded form, and a missing one as an
                // empty string. If encoding fails, the stack trace is printed, caCert keeps its
                // earlier value and the insert still goes ahead.
                if (configuration.enterpriseConfig.getCaCertificate() != null) {
                    addnetwork.caCert = CertificateUtils.encodeBase64(configuration.enterpriseConfig.getCaCertificate().getEncoded());
                } else {
                    addnetwork.caCert = "";
                }
                LogUtils.debug(tag, "CaCert: " + addnetwork.caCert, context);
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
            LogUtils.debug(tag, "PKString: " + addnetwork.privateKeyString, context);
            LogUtils.debug(tag, "PKAlgorithm: " + addnetwork.privateKeyAlgorithm, context);
            try {
                // Same handling as the CA certificate, applied to the client certificate.
                if (configuration.enterpriseConfig.getClientCertificate() != null) {
                    addnetwork.clientCert = CertificateUtils.encodeBase64(configuration.enterpriseConfig.getClientCertificate().getEncoded());
                } else {
                    addnetwork.clientCert = "";
                }
                LogUtils.debug(tag, "clientCert: " + addnetwork.clientCert, context);
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }
            LogUtils.debug(tag, "Opening DB", context);
            // The database is opened, receives one insert and is closed on each call.
            ConfigDatabase networkDatabase = ConfigDatabase.open(context);
            LogUtils.debug(tag, "Adding config", context);
            networkDatabase.insert(addnetwork);
            LogUtils.debug(tag, "Added config", context);
            networkDatabase.close();
            LogUtils.debug(tag, "Closed DB", context);

            // The same -500 that addSuggestion returns when Wi-Fi is off.
            return -500;
        }
        int id = this.wifiManager.addNetwork(configuration);
        // A -1 from addNetwork means the platform refused the network; null is returned and
        // nothing is cached.
        if (id == -1) {
            return null;
        }
        // On success the caller's object gets the new id and is cached under it, so the cache
        // holds the same instance.
        configuration.networkId = id;
        data.put(id, configuration);
        // With false as the second argument, other networks stay enabled; saveConfiguration then
        // persists the change.
        this.wifiManager.enableNetwork(id, false);
        this.wifiManager.saveConfiguration();
        return id;
    }

    /**
     * Calculate the signal percent
     *
     * @return the signal level in percent
     */
    public int getSignalPercent() {
        int maxPossibleValue = 45;
        int level = getWifiInfo().getRssi();
        // calculateSignalLevel maps the RSSI onto levels 0 to 44, which are then scaled to a
        // percentage and rounded. For example, level 22 gives 2200 / 45 = 48.9, rounded to 49, and
        // the top level 44 gives 98.
        level = WifiManager.calculateSignalLevel(level, maxPossibleValue);
        level = Math.round(level * 100.0F / maxPossibleValue);
        return level;
    }

    public WifiConfiguration copyConfiguration(WifiConfiguration config) {
        // The five BitSets are cloned, so changing them on the copy leaves the source alone. The
        // wepKeys array itself is shared, and enterpriseConfig is not copied.
        WifiConfiguration wifiC = new WifiConfiguration();
        wifiC.allowedAuthAlgorithms = (BitSet) config.allowedAuthAlgorithms
                .clone();
        wifiC.allowedGroupCiphers = (BitSet) config.allowedGroupCiphers
                .clone();
        wifiC.allowedKeyManagement = (BitSet) config.allowedKeyManagement
                .clone();
        wifiC.allowedPairwiseCiphers = (BitSet) config.allowedPairwiseCiphers
                .clone();
        wifiC.allowedProtocols = (BitSet) config.allowedProtocols.clone();
        wifiC.BSSID = config.BSSID;
        wifiC.hiddenSSID = config.hiddenSSID;
        wifiC.networkId = config.networkId;
        wifiC.preSharedKey = config.preSharedKey;
        wifiC.priority = config.priority;
        wifiC.SSID = config.SSID;
        wifiC.status = config.status;
        wifiC.wepKeys = config.wepKeys;
        wifiC.wepTxKeyIndex = config.wepTxKeyIndex;
        wifiC.status = config.status;
        return wifiC;
    }

    @Override
    public boolean delete(Integer key) {
        boolean result = wifiManager.removeNetwork(key);
        // The cache entry is removed only after the platform confirms the removal; on failure the
        // data map is left untouched.
        if (result) {
            data.remove(key);
        }
        return result;
    }
}
