// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is set so that a later get returns it.
package com.samsung.android.knox.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applications of the device: enabled states go to the PackageManager; the black and white lists,
 * the built-in app switches, install permissions and runtime-permission states are kept here. The
 * lists belong to the calling admin (this package).
 */
public class ApplicationPolicy {

    private static final Set<String> blackList = new LinkedHashSet<>();
    private static final Set<String> whiteList = new LinkedHashSet<>();
    private static final Set<String> installationDisabled = new LinkedHashSet<>();
    private static final Map<String, Boolean> builtInApps = new HashMap<>();
    private static final Map<String, Integer> runtimePermissions = new HashMap<>();
    private static int installationMode = 1;

    private final Context context;
    private final PackageManager pm;

    public ApplicationPolicy(Context context) {
        this.context = context;
        this.pm = context.getPackageManager();
    }

    public boolean isApplicationInstalled(String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean getApplicationStateEnabled(String packageName) {
        return isApplicationInstalled(packageName)
                && pm.getApplicationEnabledSetting(packageName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    public boolean setEnableApplication(String packageName) {
        return setState(packageName, true);
    }

    public boolean setDisableApplication(String packageName) {
        return setState(packageName, false);
    }

    private boolean setState(String packageName, boolean enabled) {
        if (!isApplicationInstalled(packageName)) {
            return false;
        }
        pm.setApplicationEnabledSetting(packageName, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        return true;
    }

    /** Installed packages whose enabled state is the one asked for. */
    public String[] getApplicationStateList(boolean state) {
        List<String> result = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (getApplicationStateEnabled(info.packageName) == state) {
                result.add(info.packageName);
            }
        }
        return result.toArray(new String[0]);
    }

    /** Sets every package of the list; returns those that were changed. */
    public String[] setApplicationStateList(String[] packageNames, boolean state) {
        List<String> changed = new ArrayList<>();
        if (packageNames != null) {
            for (String packageName : packageNames) {
                if (setState(packageName, state)) {
                    changed.add(packageName);
                }
            }
        }
        return changed.toArray(new String[0]);
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        return blackList.add(packageName);
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        return blackList.remove(packageName);
    }

    public boolean addAppPackageNameToWhiteList(String packageName) {
        return whiteList.add(packageName);
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        return whiteList.remove(packageName);
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists() {
        return controlInfo(blackList);
    }

    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
        return controlInfo(whiteList);
    }

    private List<AppControlInfo> controlInfo(Set<String> entries) {
        List<AppControlInfo> lists = new ArrayList<>();
        if (!entries.isEmpty()) {
            AppControlInfo info = new AppControlInfo();
            info.adminPackageName = context.getPackageName();
            info.entries = new ArrayList<>(entries);
            lists.add(info);
        }
        return lists;
    }

    public void setApplicationInstallationEnabled(String packageName) {
        installationDisabled.remove(packageName);
    }

    public void setApplicationInstallationDisabled(String packageName) {
        installationDisabled.add(packageName);
    }

    public boolean getApplicationInstallationEnabled(String packageName) {
        return !installationDisabled.contains(packageName);
    }

    public boolean setApplicationInstallationMode(int mode) {
        installationMode = mode;
        return true;
    }

    public void enableAndroidBrowser() {
        builtInApps.put("browser", true);
    }

    public void disableAndroidBrowser() {
        builtInApps.put("browser", false);
    }

    public void enableAndroidMarket() {
        builtInApps.put("market", true);
    }

    public void disableAndroidMarket() {
        builtInApps.put("market", false);
    }

    public void enableYouTube() {
        builtInApps.put("youtube", true);
    }

    public void disableYouTube() {
        builtInApps.put("youtube", false);
    }

    public void enableVoiceDialer() {
        builtInApps.put("voicedialer", true);
    }

    public void disableVoiceDialer() {
        builtInApps.put("voicedialer", false);
    }

    /** Keeps the state for each permission of the application; 0 means done. */
    public int applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int state) {
        for (String permission : permissions) {
            runtimePermissions.put(appIdentity.getPackageName() + "/" + permission, state);
        }
        return 0;
    }

    /** Installing, updating, uninstalling and wiping need the system installer, which this stand-in device has not: refused. */
    public boolean installApplication(String packageName, boolean installOnSdCard) {
        return false;
    }

    public boolean updateApplication(String packageName) {
        return false;
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        return false;
    }

    public boolean wipeApplicationData(String packageName) {
        return false;
    }
}
