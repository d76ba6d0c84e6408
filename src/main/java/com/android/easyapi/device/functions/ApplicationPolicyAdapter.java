/*
 * Implements ApplicationPolicyOperations on top of a Knox ApplicationPolicy that is fetched once
 * from the EnterpriseDeviceManager. Most methods pass their arguments and results straight
 * through, sometimes under a different name; for example, the black-list and white-list methods
 * map to the package-name list calls of the policy. The browser, market, YouTube and voice dialer
 * toggles work differently: each picks an enable or disable call from its flag and reports true
 * without reading any outcome. The adapter keeps no state of its own beyond the policy reference.
 */
package com.android.easyapi.device.functions;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.AppControlInfo;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.List;

public class ApplicationPolicyAdapter implements ApplicationPolicyOperations {
    /**
     * Public and non-final, so callers can read or replace the policy directly and reach it
     * without going through the adapter methods.
     */
    public ApplicationPolicy policy;

    /**
     * Package-private constructor; the manager must be non-null because its policy is requested
     * right away.
     */
    ApplicationPolicyAdapter(EnterpriseDeviceManager manager) {
        policy = manager.getApplicationPolicy();
    }

    @Override
    public String[] getApplicationStateList(boolean state) {
        return policy.getApplicationStateList(state);
    }

    @Override
    public int applyRuntimePermissions(AppIdentity appInfo, List<String> permissionList, int status) {
        return policy.applyRuntimePermissions(appInfo, permissionList, status);
    }

    @Override
    public List<AppControlInfo> getBlackLists() {
        return policy.getAppPackageNamesAllBlackLists();
    }

    @Override
    public boolean removeAppFromBlackList(String packageName) {
        return policy.removeAppPackageNameFromBlackList(packageName);
    }

    @Override
    public void setApplicationInstallationEnabled(String packageName) {
        // Returns void, so a caller gets no success signal from this call and must query
        // getApplicationInstallationEnabled to see the result.
        policy.setApplicationInstallationEnabled(packageName);
    }

    @Override
    public boolean setAndroidBrowserEnabled(boolean state) {
        // The flag only chooses between the enable and disable calls. Neither call's outcome is
        // read, so the method returns true on both branches.
        if (state) {
            policy.enableAndroidBrowser();
        } else {
            policy.disableAndroidBrowser();
        }
        return true;
    }

    @Override
    public boolean isApplicationInstalled(String packageName) {
        return policy.isApplicationInstalled(packageName);
    }

    @Override
    public void setApplicationInstallationDisabled(String packageName) {
        policy.setApplicationInstallationDisabled(packageName);
    }

    @Override
    public boolean removeAppFromWhiteList(String packageName) {
        return policy.removeAppPackageNameFromWhiteList(packageName);
    }

    @Override
    public boolean setNotImplemented(boolean state) {
        throw new RuntimeException("Not implemented yet!");
    }

    @Override
    public boolean enablePackage(String packageName) {
        // Enables one package through setEnableApplication; the policy's boolean result is
        // returned as-is.
        return policy.setEnableApplication(packageName);
    }

    @Override
    public boolean setAndroidMarketEnabled(boolean state) {
        // Same enable or disable choice as the browser toggle, and true is returned whatever the
        // policy did.
        if (state) {
            policy.enableAndroidMarket();
        } else {
            policy.disableAndroidMarket();
        }
        return true;
    }

    @Override
    public boolean addToWhiteList(String packageName) {
        return policy.addAppPackageNameToWhiteList(packageName);
    }

    @Override
    public String[] setPackagesEnabled(String[] packageNames, boolean state) {
        // Passes the whole array to the policy in one call and returns the String[] it gives back
        // without change.
        return policy.setApplicationStateList(packageNames, state);
    }

    @Override
    public boolean setYouTubeEnabled(boolean state) {
        // Same pattern again: the flag picks enableYouTube or disableYouTube, and the fixed true
        // carries no outcome.
        if (state) {
            policy.enableYouTube();
        } else {
            policy.disableYouTube();
        }
        return true;
    }

    @Override
    public boolean setDisableApplication(String packageName) {
        return policy.setDisableApplication(packageName);
    }

    @Override
    public boolean updateApplication(String packageName) {
        return policy.updateApplication(packageName);
    }

    @Override
    public boolean getApplicationInstallationEnabled(String packageName) {
        return policy.getApplicationInstallationEnabled(packageName);
    }

    @Override
    public boolean addToBlackList(String packageName) {
        return policy.addAppPackageNameToBlackList(packageName);
    }

    @Override
    public boolean wipeApplicationData(String packageName) {
        return policy.wipeApplicationData(packageName);
    }

    @Override
    public boolean uninstallApplication(String packageName, boolean keepDataDirectory) {
        // The keepDataDirectory flag is forwarded unchanged; any success or failure comes only
        // from the policy's result.
        return policy.uninstallApplication(packageName, keepDataDirectory);
    }

    @Override
    public boolean setVoiceDialerEnabled(boolean state) {
        // Same pattern for the voice dialer; callers cannot tell a failed change from a successful
        // one.
        if (state) {
            policy.enableVoiceDialer();
        } else {
            policy.disableVoiceDialer();
        }
        return true;
    }

    @Override
    public boolean installApplication(String packageName, boolean enableFirst) {
        return policy.installApplication(packageName, enableFirst);
    }

    @Override
    public boolean setApplicationInstallationMode(int mode) {
        // The int mode reaches the policy without any range check, so the policy alone decides
        // which values it accepts.
        return policy.setApplicationInstallationMode(mode);
    }

    @Override
    public boolean getApplicationStateEnabled(String packageName) {
        return policy.getApplicationStateEnabled(packageName);
    }

    @Override
    public List<AppControlInfo> getWhiteLists() {
        // Mirror of getBlackLists, covering all white lists.
        return policy.getAppPackageNamesAllWhiteLists();
    }
}
