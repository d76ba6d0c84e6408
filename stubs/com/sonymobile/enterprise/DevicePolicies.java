package com.sonymobile.enterprise;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Sony enterprise SDK's DevicePolicies, which can't be had. It keeps the
 * restrictions, the application lists (0 block, 1 allow, 2 block installation, 3 allow
 * installation) and the packet filter rules in shared preferences, as a device keeps its
 * policies; it enforces none of them.
 */
public class DevicePolicies {

    private final SharedPreferences prefs;

    public DevicePolicies(Context context) {
        prefs = context.getSharedPreferences("sony_enterprise_device_policies", Context.MODE_PRIVATE);
    }

    private static void requireAdmin(ComponentName admin) {
        if (admin == null) {
            throw new IllegalArgumentException("admin is null");
        }
    }

    private void setDisabled(ComponentName admin, String restriction, boolean disabled) {
        requireAdmin(admin);
        prefs.edit().putBoolean(restriction, disabled).commit();
    }

    private boolean isDisabled(ComponentName admin, String restriction) {
        requireAdmin(admin);
        return prefs.getBoolean(restriction, false);
    }

    public synchronized void addApplicationsToList(ComponentName admin, String[] packageNames, int list) {
        requireAdmin(admin);
        Set<String> apps = new HashSet<String>(prefs.getStringSet("applications_" + list, new HashSet<String>()));
        apps.addAll(Arrays.asList(packageNames));
        prefs.edit().putStringSet("applications_" + list, apps).commit();
    }

    public synchronized void removeAllApplicationsFromList(ComponentName admin, int list) {
        requireAdmin(admin);
        prefs.edit().remove("applications_" + list).commit();
    }

    public synchronized void addPacketFilterRulesToList(ComponentName admin, PacketFilterRule[] rules, int list) {
        requireAdmin(admin);
        List<String> stored = new ArrayList<String>();
        String old = prefs.getString("packet_filter_rules_" + list, "");
        if (!old.isEmpty()) {
            stored.addAll(Arrays.asList(old.split("\n")));
        }
        for (PacketFilterRule rule : rules) {
            stored.add(rule.getPackageName() + "\t" + rule.getAddress());
        }
        prefs.edit().putString("packet_filter_rules_" + list, TextUtils.join("\n", stored)).commit();
    }

    public synchronized PacketFilterRule[] getPacketFilterRules(ComponentName admin, int list) {
        requireAdmin(admin);
        String stored = prefs.getString("packet_filter_rules_" + list, "");
        if (stored.isEmpty()) {
            return new PacketFilterRule[0];
        }
        String[] lines = stored.split("\n");
        PacketFilterRule[] rules = new PacketFilterRule[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] rule = lines[i].split("\t", 2);
            rules[i] = new PacketFilterRule(rule[0], rule[1]);
        }
        return rules;
    }

    public synchronized void removeAllPacketFilterRulesFromList(ComponentName admin) {
        requireAdmin(admin);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("packet_filter_rules_")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public void setWifiDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "Wifi", disabled);
    }

    public boolean isWifiDisabled(ComponentName admin) {
        return isDisabled(admin, "Wifi");
    }

    public void setAutosyncWhenRoamingDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "AutosyncWhenRoaming", disabled);
    }

    public boolean isAutosyncWhenRoamingDisabled(ComponentName admin) {
        return isDisabled(admin, "AutosyncWhenRoaming");
    }

    public void setBluetoothDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "Bluetooth", disabled);
    }

    public boolean isBluetoothDisabled(ComponentName admin) {
        return isDisabled(admin, "Bluetooth");
    }

    public void setBrowserDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "Browser", disabled);
    }

    public boolean isBrowserDisabled(ComponentName admin) {
        return isDisabled(admin, "Browser");
    }

    public void setMailDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "Mail", disabled);
    }

    public boolean isMailDisabled(ComponentName admin) {
        return isDisabled(admin, "Mail");
    }

    public void setNfcDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "Nfc", disabled);
    }

    public boolean isNfcDisabled(ComponentName admin) {
        return isDisabled(admin, "Nfc");
    }

    public void setNonMarketAppInstallationDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "NonMarketAppInstallation", disabled);
    }

    public boolean isNonMarketAppInstallationDisabled(ComponentName admin) {
        return isDisabled(admin, "NonMarketAppInstallation");
    }

    public void setRoamingDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "Roaming", disabled);
    }

    public boolean isRoamingDisabled(ComponentName admin) {
        return isDisabled(admin, "Roaming");
    }

    public void setScreenCaptureDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "ScreenCapture", disabled);
    }

    public boolean isScreenCaptureDisabled(ComponentName admin) {
        return isDisabled(admin, "ScreenCapture");
    }

    public void setSettingsDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "Settings", disabled);
    }

    public boolean isSettingsDisabled(ComponentName admin) {
        return isDisabled(admin, "Settings");
    }

    public void setStorageCardDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "StorageCard", disabled);
    }

    public boolean isStorageCardDisabled(ComponentName admin) {
        return isDisabled(admin, "StorageCard");
    }

    public void setTetheringDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "Tethering", disabled);
    }

    public boolean isTetheringDisabled(ComponentName admin) {
        return isDisabled(admin, "Tethering");
    }

    public void setUsbMassStorageDisabled(ComponentName admin, boolean disabled) {
        setDisabled(admin, "UsbMassStorage", disabled);
    }

    public boolean isUsbMassStorageDisabled(ComponentName admin) {
        return isDisabled(admin, "UsbMassStorage");
    }
}
