/*
 * Carries a subset of WifiConfiguration's fields so that a network definition can be read from one
 * configuration, changed through setters and rebuilt with getWifiConfiguration. Every copy in
 * either direction assigns references. The BitSets, key arrays and enterprise config are therefore
 * shared between this object and any WifiConfiguration it was filled from or produced.
 */
package com.welrerel.omadm;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import java.util.BitSet;

public class WifiConfigurationParameters {
    private String SSID;
    private int networkID;
    /**
     * Empty sets and a new enterprise config are the defaults when fromWifiConfiguration is never
     * called; it replaces them with the source's own objects.
     */
    private BitSet allowedAuthAlgorithms = new BitSet();
    private BitSet allowedKeyManagement = new BitSet();
    private String preSharedKey;
    private int wepTxKeyIndex;
    private String[] wepKeys;
    private WifiEnterpriseConfig wifiEnterpriseConfig = new WifiEnterpriseConfig();

    public void fromWifiConfiguration(WifiConfiguration wifiConfiguration) {
        networkID = wifiConfiguration.networkId;
        SSID = wifiConfiguration.SSID;
        // Assigned, not cloned: later changes to the source configuration's BitSets show through
        // these getters.
        allowedAuthAlgorithms = wifiConfiguration.allowedAuthAlgorithms;
        allowedKeyManagement = wifiConfiguration.allowedKeyManagement;
        preSharedKey = wifiConfiguration.preSharedKey;
        wepTxKeyIndex = wifiConfiguration.wepTxKeyIndex;
        wepKeys = wifiConfiguration.wepKeys;
        wifiEnterpriseConfig = wifiConfiguration.enterpriseConfig;
    }

    /**
     * Returns the live BitSet, so setting bits on it changes what getWifiConfiguration later
     * copies.
     */
    public BitSet getAllowedAuthAlgorithms() {
        return allowedAuthAlgorithms;
    }

    public BitSet getAllowedKeyManagement() {
        return allowedKeyManagement;
    }

    public int getNetworkID() {
        return networkID;
    }

    public String getPreSharedKey() {
        return preSharedKey;
    }

    public String getSSID() {
        return SSID;
    }

    public String[] getWepKeys() {
        return wepKeys;
    }

    public int getWepTxKeyIndex() {
        return wepTxKeyIndex;
    }

    public WifiConfiguration getWifiConfiguration() {
        // Each call builds a fresh WifiConfiguration, but successive results still share this
        // object's BitSets, key array and enterprise config, so editing one result's
        // allowedKeyManagement changes the others.
        WifiConfiguration wifiConfiguration = new WifiConfiguration();

        wifiConfiguration.networkId = networkID;
        wifiConfiguration.SSID = SSID;
        wifiConfiguration.allowedAuthAlgorithms = allowedAuthAlgorithms;
        wifiConfiguration.allowedKeyManagement = allowedKeyManagement;
        wifiConfiguration.preSharedKey = preSharedKey;
        wifiConfiguration.wepTxKeyIndex = wepTxKeyIndex;
        wifiConfiguration.wepKeys = wepKeys;
        wifiConfiguration.enterpriseConfig = wifiEnterpriseConfig;

        return wifiConfiguration;
    }

    public WifiEnterpriseConfig getWifiEnterpriseConfig() {
        return wifiEnterpriseConfig;
    }

    public void setAllowedAuthAlgorithms(BitSet allowedAuthAlgorithms) {
        this.allowedAuthAlgorithms = allowedAuthAlgorithms;
    }

    public void setAllowedKeyManagement(BitSet allowedKeyManagement) {
        this.allowedKeyManagement = allowedKeyManagement;
    }

    public void setNetworkID(int networkID) {
        this.networkID = networkID;
    }

    public void setPreSharedKey(String preSharedKey) {
        this.preSharedKey = preSharedKey;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public void setWepKeys(String[] wepKeys) {
        this.wepKeys = wepKeys;
    }

    public void setWepTxKeyIndex(int wepTxKeyIndex) {
        this.wepTxKeyIndex = wepTxKeyIndex;
    }

    public void setWifiEnterpriseConfig(WifiEnterpriseConfig wifiEnterpriseConfig) {
        this.wifiEnterpriseConfig = wifiEnterpriseConfig;
    }
}
