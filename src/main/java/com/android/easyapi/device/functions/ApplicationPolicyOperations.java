package com.android.easyapi.device.functions;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.AppControlInfo;
import java.util.List;

/**
 * The calls ApplicationPolicyAdapter makes available.
 */
public interface ApplicationPolicyOperations {

    String[] getApplicationStateList(boolean state);

    int applyRuntimePermissions(AppIdentity appInfo, List<String> permissionList, int status);

    List<AppControlInfo> getBlackLists();

    boolean removeAppFromBlackList(String packageName);

    void setApplicationInstallationEnabled(String packageName);

    boolean setAndroidBrowserEnabled(boolean state);

    boolean isApplicationInstalled(String packageName);

    void setApplicationInstallationDisabled(String packageName);

    boolean removeAppFromWhiteList(String packageName);

    boolean setNotImplemented(boolean state);

    boolean enablePackage(String packageName);

    boolean setAndroidMarketEnabled(boolean state);

    boolean addToWhiteList(String packageName);

    String[] setPackagesEnabled(String[] packageNames, boolean state);

    boolean setYouTubeEnabled(boolean state);

    boolean setDisableApplication(String packageName);

    boolean updateApplication(String packageName);

    boolean getApplicationInstallationEnabled(String packageName);

    boolean addToBlackList(String packageName);

    boolean wipeApplicationData(String packageName);

    boolean uninstallApplication(String packageName, boolean keepDataDirectory);

    boolean setVoiceDialerEnabled(boolean state);

    boolean installApplication(String packageName, boolean enableFirst);

    boolean setApplicationInstallationMode(int mode);

    boolean getApplicationStateEnabled(String packageName);

    List<AppControlInfo> getWhiteLists();
}
