// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.application;

import com.samsung.android.knox.AppIdentity;

import java.util.List;

/** Applications of the device and the admin's controls over them. */
public class ApplicationPolicy {

    public boolean isApplicationInstalled(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean getApplicationStateEnabled(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setEnableApplication(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setDisableApplication(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public String[] getApplicationStateList(boolean state) {
        throw new SecurityException("Knox licence not activated");
    }

    public String[] setApplicationStateList(String[] packageNames, boolean state) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean addAppPackageNameToWhiteList(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists() {
        throw new SecurityException("Knox licence not activated");
    }

    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
        throw new SecurityException("Knox licence not activated");
    }

    public void setApplicationInstallationEnabled(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public void setApplicationInstallationDisabled(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean getApplicationInstallationEnabled(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setApplicationInstallationMode(int mode) {
        throw new SecurityException("Knox licence not activated");
    }

    public void enableAndroidBrowser() {
        throw new SecurityException("Knox licence not activated");
    }

    public void disableAndroidBrowser() {
        throw new SecurityException("Knox licence not activated");
    }

    public void enableAndroidMarket() {
        throw new SecurityException("Knox licence not activated");
    }

    public void disableAndroidMarket() {
        throw new SecurityException("Knox licence not activated");
    }

    public void enableYouTube() {
        throw new SecurityException("Knox licence not activated");
    }

    public void disableYouTube() {
        throw new SecurityException("Knox licence not activated");
    }

    public void enableVoiceDialer() {
        throw new SecurityException("Knox licence not activated");
    }

    public void disableVoiceDialer() {
        throw new SecurityException("Knox licence not activated");
    }

    public int applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int state) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean installApplication(String packageName, boolean installOnSdCard) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean updateApplication(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean wipeApplicationData(String packageName) {
        throw new SecurityException("Knox licence not activated");
    }
}
