/*
 * Serves the ./Ext/DeviceOwnerPolicy subtree of the OMA DM tree for a device-owner app. It reads
 * and sets user restrictions, the lock screen message, the global runtime-permission policy,
 * per-package permission grant states and package hiding, and lets the server clear device-owner
 * status. GetNode, ReplaceNode and ExecuteNode each split the URI on "/" and choose a branch by
 * the segment count and by fixed names at indexes 3 to 6, returning an OmaTreeItem or a numeric
 * status. The shared DevicePolicyManager wrapper is built on demand by GetNode and ReplaceNode
 * when the constructor skipped it, while ExecuteNode acts only once it exists.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

import androidx.annotation.RequiresApi;

import com.android.easyapi.device.functions.Applications;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.PermissionsPolicy;
import com.welrerel.omadm.db.PermissionsPolicyDB;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

public class DeviceOwnerPolicy extends OmaTreeNode
{
    /**
     * Every handled URI starts with this prefix, so after split("/") segments 0 to 2 are ".",
     * "Ext" and "DeviceOwnerPolicy", and the names that pick a branch start at index 3.
     */
    private static final String PATH = "./Ext/DeviceOwnerPolicy";
    private static final String TAG = "DeviceOwnerPolicy";
    /**
     * Segment names are matched with equals, so case must match exactly; most of these are keys
     * for getMappedRestriction, the rest select branches or leaves.
     */
    private static final String CLEAR = "Clear";
    private static final String ACTIVATE = "Activate";
    private static final String DEACTIVATE = "Deactivate";
    private static final String PACKAGE = "Package";
    private static final String RESTRICTIONS = "Restrictions";
    private static final String PERMISSIONS = "Permissions";
    private static final String POLICY = "Policy";
    private static final String CONFIG_WIFI = "ConfigWifi";
    private static final String CONFIG_BLUETOOTH = "ConfigBluetooth";
    private static final String INSTALL_UNKNOWN_SOURCES = "InstallUnknownSources";
    private static final String SHARE_LOCATION = "ShareLocation";
    private static final String CONFIG_VPN = "ConfigVpn";
    private static final String OUTGOING_BEAM = "OutgoingBeam";
    private static final String NETWORK_RESET = "NetworkReset";
    private static final String FACTORY_RESET = "FactoryReset";
    private static final String ADD_USER = "AddUser";
    private static final String MODIFY_ACCOUNTS = "ModifyAccounts";
    private static final String SET_WALLPAPER = "Wallpaper";
    private static final String SAFE_BOOT = "SafeBoot";
    private static final String INSTALL_APPS = "InstallApps";
    private static final String DATA_ROAMING = "DataRoaming";
    private static final String USB_FILE_TRANSFER = "UsbFileTransfer";
    private static final String BLUETOOTH_USAGE = "BluetoothUsage";
    private static final String MOUNT_PHYSICAL_MEDIA = "MountPhysicalMedia";
    private static final String CONFIG_MOBILE_NETWORKS = "ConfigMobileNetworks";
    private static final String CONFIG_CREDENTIALS = "ConfigCredentials";
    private static final String ENSURE_VERIFY_APPS = "EnsureVerifyApps";
    private static final String SCREEN_CAPTURE = "ScreenCapture";
    private static final String UNINSTALL_APPS = "UninstallApps";
    private static final String SHARE_BLUETOOTH = "ShareBluetooth";
    private static final String CONFIG_TETHERING = "ConfigTethering";
    private static final String CONFIG_CELL_BROADCASTS = "ConfigCellBroadcasts";
    private static final String DEBUGGING_FEATURES = "DebuggingFeatures";
    private static final String CROSS_PROFILE_COPY_PASTE = "CrossProfileCopyPaste";
    private static final String FUN = "Fun";
    private static final String APPS_CONTROL = "AppsControl";
    private static final String REMOVE_USER = "RemoveUser";
    private static final String BACKUP_SERVICE = "BackupService";
    private static final String PARENT_PROFILE_LINKING = "ParentProfileLinking";
    private static final String LOCK_SCREEN_INFO = "LockScreenInfo";


    private Context context;
    /**
     * Null until the device-owner check passes or a GetNode or ReplaceNode call creates it;
     * ExecuteNode treats null as not allowed.
     */
    private DevicePolicyManager devicePolicyManager;
    /**
     * Used only for reads in GetNode; writes go through the wrapper's setUserRestriction instead.
     */
    private UserManager userManager;

    public DeviceOwnerPolicy(Context context, OmaTreeEngine engine)
    {
        super(context, engine);

        this.context = context;

        // devicePolicyManager and userManager are set only when the device owner check passes.
        // Otherwise both stay null: GetNode creates both on first use, ReplaceNode the policy
        // manager.
        if (ProvisioningStateUtil.isDPCDeviceOwner(context))
        {
            devicePolicyManager = new DevicePolicyManager(context);
            userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

            LogUtils.d(TAG, "DevicePolicyManager is initialized for Device Owner!", context);
        }
        else
        {
            LogUtils.d(TAG, "Not an owner!", context);
        }
    }

    @Override
    public void CommitAdd(final OmaTreeItem item)
    {
    }

    /**
     * Adding nodes is not handled here; 0 is returned for any item.
     */
    @Override
    public int AddNode(final OmaTreeItem item)
    {
        return 0;
    }

    /**
     * Returns the current value of a leaf, or null when the path matches no branch or the wrapper
     * cannot be created. Example: "./Ext/DeviceOwnerPolicy/Restrictions/ConfigWifi" splits into 5
     * segments, maps to "no_config_wifi" and yields "1" when that restriction is set on the
     * current user.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public OmaTreeItem GetNode(final String path)
    {
        // Lazy creation covers the case where the constructor found no device owner; an exception
        // from the wrapper's constructor is logged and leads to a null result.
        if (devicePolicyManager == null) {
            LogUtils.f(TAG, "It is null in Get Node", context);
            try {
                devicePolicyManager = new DevicePolicyManager(context);
            } catch (Exception e) {
                LogUtils.f(TAG, "Exception creating devicePolicyManager: " + e.getMessage(), context);
            }

            if (devicePolicyManager != null) {
                LogUtils.f(TAG, "It is no longer null in Get Node", context);
            } else {
                LogUtils.f(TAG, "It is STILL null in Get Node", context);
                return null;
            }
        }

        // Fetched separately because the constructor sets it only together with the wrapper.
        if (userManager == null) {
            userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        }

        if (path.startsWith(PATH)) {
            final String[] parts = path.split("/");
            // Four segments: either the whole restriction bundle or the lock screen message; any
            // other name falls through to null.
            if (parts.length == 4) {
                if (parts[3].equals(RESTRICTIONS)) {
                    // Each bundle entry becomes one "key:value" line ended by CRLF, e.g.
                    // "no_config_wifi:true\r\n"; an empty bundle gives an empty string.
                    final StringBuffer currentRestrictionsSB = new StringBuffer();
                    final Bundle currentRestrictions = userManager.getUserRestrictions();

                    for (String key : currentRestrictions.keySet()) {
                        LogUtils.d(TAG, key + " is a key in the bundle, v: " + currentRestrictions.get(key), context);
                        currentRestrictionsSB.append(key + ":" + currentRestrictions.get(key) + "\r\n");
                    }

                    return new OmaTreeItem(path, null, "chr", currentRestrictionsSB.toString());
                } else if (parts[3].equals(LOCK_SCREEN_INFO)) {
                    CharSequence info = devicePolicyManager.getDeviceOwnerLockScreenInfo();

                    // A missing message is reported as an empty value rather than as a missing
                    // node.
                    if (info == null) {
                        return new OmaTreeItem(path, null, "chr", "");
                    } else {
                        return new OmaTreeItem(path, null, "chr", info.toString());
                    }
                }
            } else if (parts.length == 5) {
                // Are we asking about app permissions?
                if (parts[3].equals(PERMISSIONS)) {
                    // Global permission policy
                    if (parts[4].equals(POLICY)) {
                        // The wrapper's integer is returned as decimal text.
                        final int permissionPolicy = devicePolicyManager.getPermissionPolicy();
                        return new OmaTreeItem(path, null, "int", "" + permissionPolicy);

                    } // Then we must check the restrictions
                } else if (parts[3].equals(RESTRICTIONS)) {
                    // An unknown name maps to "" and falls through to a null result, as does any
                    // name under Permissions other than Policy.
                    final String restriction = getMappedRestriction(parts[4]);

                    // The two CUSTOM markers are read from the wrapper and inverted, so "1" means
                    // screen capture or the backup service is allowed, the opposite sense of the
                    // standard restrictions below, where "1" means the restriction is in force.
                    if (restriction.startsWith("CUSTOM")) {
                        boolean value = false;
                        if (restriction.equals("CUSTOM_Restrict_Backup_Service")) {
                            value = devicePolicyManager.getDisallowBackupService() ? false : true;
                        } else if (restriction.equals("CUSTOM_Restrict_Screen_Capture")) {
                            value = devicePolicyManager.getDisallowScreenCapture() ? false : true;
                        }

                        return new OmaTreeItem(path, null, "int", value ? "1" : "0");
                    }

                    if (!restriction.equals("")) {
                        // E.g. ShareLocation maps to "no_share_location", reported as "1" when
                        // that key is set for the current user.
                        final boolean restrictionValue = userManager.hasUserRestriction(restriction);
                        return new OmaTreeItem(path, null, "int", restrictionValue ? "1" : "0");
                    }
                }
            } else if (parts.length == 6) {
                // Asking for package status?
                if (parts[3].equals(PACKAGE) && parts[5].equals("IsActive")) {
                    // Older releases than API 24 report this node as missing.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        return null;
                    }

                    // Segment 4 is the package name, as in
                    // "./Ext/DeviceOwnerPolicy/Package/com.example.app/IsActive".
                    final String packageName = parts[4];
                    // "1" means the package is not hidden by Deactivate.
                    return new OmaTreeItem(path, null, "int", !devicePolicyManager.isApplicationHidden(packageName) ? "1" : "0");
                }
            } else if (parts.length == 7) {
                // Are we asking about app permissions for a package?
                if (parts[3].equals(PACKAGE) && parts[5].equals(PERMISSIONS)) {
                    // Seven segments, e.g.
                    // ".../Package/com.example.app/Permissions/android.permission.CAMERA"; the
                    // permission is the last segment.
                    final String packageName = parts[4];
                    final String permission = parts[6];

                    LogUtils.d(TAG, "PACKAGE: " + packageName + " PERMISSION" + permission, context);

                    //Package name and permission should not be empty
                    if (packageName.equals("") || permission.equals("")) {
                        return new OmaTreeItem(path, null, "int", "");
                    }

                    //Is the package on the device?
                    if (!Applications.isPackageInstalled(context, packageName)) {
                        // An uninstalled package gives an empty value, whereas ReplaceNode still
                        // records a policy for it.
                        return new OmaTreeItem(path, null, "int", "");
                    }

                    // The grant state comes straight from the wrapper; the PermissionsPolicyDB
                    // that ReplaceNode writes is not consulted.
                    final int policy = devicePolicyManager.getPermissionGrantState(packageName, permission);
                    return new OmaTreeItem(path, null, "int", "" + policy);
                }
            }
        }
        // Invalid path
        return null;
    }

    @Override
    public void ClearCache()
    {
    }

    /**
     * Only "./Ext/DeviceOwnerPolicy/Clear" can be executed: it removes device-owner status, resets
     * the stored owner flag and returns 200; every other path, or a wrapper that is still null,
     * yields 405.
     */
    @Override
    public int ExecuteNode(final String path)
    {
        if (path.startsWith(PATH)) {
            final String[] parts = path.split("/");
            if (parts.length == 4) {
                if (parts[3].equals(CLEAR)) {
                    // No wrapper is created here, so Clear works only after the constructor saw a
                    // device owner or an earlier GetNode or ReplaceNode built the wrapper.
                    if (devicePolicyManager != null) {

                        ProvisioningStateUtil.deactivateDeviceOwner(context);
                        (new ActivationPreferences(context)).resetDeviceOwner();

                        return 200;
                    }
                }
            }
        }

        return 405;
    }

    /**
     * Translates a leaf name into an Android user restriction key, or into one of two CUSTOM_
     * markers that callers handle through the wrapper; any other name yields "", which GetNode
     * turns into a null node and ReplaceNode into 401.
     */
    private static String getMappedRestriction(final String name) {
        switch (name) {
            case CONFIG_WIFI: return "no_config_wifi";
            case CONFIG_BLUETOOTH: return "no_config_bluetooth";
            case INSTALL_UNKNOWN_SOURCES: return "no_install_unknown_sources";
            case MODIFY_ACCOUNTS: return "no_modify_accounts";
            case CONFIG_VPN: return "no_config_vpn";
            case CROSS_PROFILE_COPY_PASTE: return "no_cross_profile_copy_paste";
            case SAFE_BOOT: return "no_safe_boot";
            case CONFIG_TETHERING: return "no_config_tethering";
            case ADD_USER: return "no_add_user";
            case NETWORK_RESET: return "no_network_reset";
            case FACTORY_RESET: return "no_factory_reset";
            case OUTGOING_BEAM: return "no_outgoing_beam";
            case SET_WALLPAPER: return "no_set_wallpaper";
            case INSTALL_APPS: return "no_install_apps";
            case SHARE_LOCATION: return "no_share_location";
            case DATA_ROAMING: return "no_data_roaming";
            case BLUETOOTH_USAGE: return "no_bluetooth";
            case USB_FILE_TRANSFER: return "no_usb_file_transfer";
            case MOUNT_PHYSICAL_MEDIA: return "no_physical_media";
            case CONFIG_MOBILE_NETWORKS: return "no_config_mobile_networks";
            case CONFIG_CELL_BROADCASTS: return "no_config_cell_broadcasts";
            case CONFIG_CREDENTIALS: return "no_config_credentials";
            case SCREEN_CAPTURE: return "CUSTOM_Restrict_Screen_Capture";
            case UNINSTALL_APPS: return "no_uninstall_apps";
            case SHARE_BLUETOOTH: return "no_bluetooth_sharing";
            case DEBUGGING_FEATURES: return "no_debugging_features";
            case FUN: return "no_fun";
            case APPS_CONTROL: return "no_control_apps";
            case REMOVE_USER: return "no_remove_user";
            case BACKUP_SERVICE: return "CUSTOM_Restrict_Backup_Service";
            // These two keys lack the "no_" prefix, so for them "1" means app linking is allowed
            // or app verification is enforced, rather than a feature being blocked.
            case PARENT_PROFILE_LINKING: return "allow_parent_profile_app_linking";
            case ENSURE_VERIFY_APPS: return "ensure_verify_apps";
            default: return "";
        }
    }

    /**
     * Applies a value sent by the server and returns a status: 200 on success, 401 for rejected
     * values, an old platform or a failed grant, 404 when setUserRestriction throws, and 405 for
     * paths with no branch, empty package or permission names, or a wrapper that cannot be
     * created.
     */
    @Override
    public int ReplaceNode(final OmaTreeItem item)
    {
        // Same lazy creation as in GetNode, but a failure here returns 405 instead of null.
        if (devicePolicyManager == null) {
            LogUtils.f(TAG, "It is null in Replace Node", context);
            try {
                devicePolicyManager = new DevicePolicyManager(context);
            } catch (Exception e) {
                LogUtils.f(TAG, "Exception creating devicePolicyManager: " + e.getMessage(), context);
            }

            if (devicePolicyManager != null) {
                LogUtils.f(TAG, "It is no longer null in Replace Node", context);
            } else {
                LogUtils.f(TAG, "It is STILL null in Replace Node", context);
                return 405;
            }
        }

        if (item.LocURI.startsWith(PATH)) {
            //Get path
            final String[] parts = item.LocURI.split("/");

            switch(parts.length){

                case 4:
                    // Replace lock screen info
                    if (parts[3].equals(LOCK_SCREEN_INFO)) {
                        final String lockScreenInfo = item.Data;
                        // The item's Data is passed unchanged as the new lock screen message.
                        devicePolicyManager.setDeviceOwnerLockScreenInfo(lockScreenInfo);
                        return 200;
                    }
                    break;

                case 5:

                    // Are we changing restrictions of the owner account?
                    if (parts[3].equals(RESTRICTIONS)) {
                        // Only the exact text "1" turns the setting on; "0", "true" or any other
                        // text turns it off.
                        final boolean enabled = item.Data.equals("1");

                        final String restriction = getMappedRestriction(parts[4]);

                        //This should be an valid policy restriction
                        if (restriction.equals("")) {
                            return 401;
                        }

                        // CUSTOM markers are inverted to mirror GetNode: Data "1" sets
                        // disallow-screen-capture to false and enables the backup service.
                        if (restriction.startsWith("CUSTOM")) {
                            if (restriction.equals("CUSTOM_Restrict_Screen_Capture")) {
                                devicePolicyManager.setDisallowScreenCapture(enabled ? false : true);
                            } else if (restriction.equals("CUSTOM_Restrict_Backup_Service")) {
                                devicePolicyManager.setBackupServiceEnabled(enabled);
                            }
                        } else {
                            try {
                                // A failure in the wrapper is logged and reported as 404 instead
                                // of propagating to the engine.
                                devicePolicyManager.setUserRestriction(restriction, enabled);
                            } catch (Exception e) {
                                LogUtils.f(TAG, "Exception Message: " + e.getMessage(), context);
                                LogUtils.f(TAG, "Exception Cause: " + e.getCause(), context);
                                return 404;
                            }
                        }

                        return 200;
                    }
                    // Are we changing permissions for apps?
                    else if (parts[3].equals(PERMISSIONS)) {
                        if (parts[4].equals(POLICY)) {

                            // Any value other than the three digits, including "", returns 401 and
                            // leaves the policy unchanged.
                            switch (item.Data) {

                                //Prompt
                                case "0":
                                    devicePolicyManager.setPermissionPolicy(0);
                                    break;

                                //Auto grant
                                case "1":
                                    devicePolicyManager.setPermissionPolicy(1);
                                    break;

                                //Auto deny
                                case "2":
                                    devicePolicyManager.setPermissionPolicy(2);
                                    break;

                                //Invalid value
                                default:
                                    return 401;
                            }

                            return 200;
                        }

                    }
                    // Are we blocking packages?
                    else if (parts[3].equals(PACKAGE)) {
                        // We require Android 6.0 or higher for this
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            return 401;
                        }

                        //Data value is a comma separated list of package names
                        final String packageNames = item.Data;
                        if (packageNames.equals("")) {
                            return 401;
                        }
                        // E.g. Data "com.a,com.b" yields two names; nothing is trimmed, so spaces
                        // after commas stay part of a name.
                        final String values[] = packageNames.split(",");

                        //Package names are to activated
                        if (parts[4].equals(ACTIVATE)) {

                            ProvisioningStateUtil.setApplicationsHidden(context, values, false);

                            LogUtils.d(TAG, "Unhiding packages: " + item.Data, context);
                            LogUtils.d(TAG, "System packages are been restored!", context);

                            // Unhiding clears the whole stored blocking list, whichever packages
                            // were named in this call.
                            new ActivationPreferences(context).setAfwBlockingPolicyApps("");

                            return 200;
                        }
                        //Package names are to deactivated
                        else if(parts[4].equals(DEACTIVATE)){

                            ProvisioningStateUtil.setApplicationsHidden(context, values, true);

                            LogUtils.d(TAG, "Hiding packages: " + item.Data, context);
                            LogUtils.d(TAG, "System packages are been hidden!", context);

                            // The stored list is replaced by this call's comma-separated text, not
                            // merged with lists from earlier calls.
                            new ActivationPreferences(context).setAfwBlockingPolicyApps(packageNames);

                            return 200;
                        }
                    }
                    // Any other five-segment path leaves the switch and ends in 405.
                    break;

                case 7:
                    // Are we manipulating permissions on a package?
                    if (parts[3].equals(PACKAGE) && parts[5].equals(PERMISSIONS)) {
                        final String packageName = parts[4];
                        final String permission = parts[6];
                        // A non-numeric Data throws NumberFormatException out of this method
                        // before anything is stored; the number is kept as given, without a range
                        // check.
                        final int policy = Integer.parseInt(item.Data);

                        //Package name and permission should not be empty
                        if (packageName.equals("") || permission.equals("")) {
                            return 405;
                        }

                        //We can store the permissions to the DB before the app installed
                        PermissionsPolicyDB db = PermissionsPolicyDB.open(context);
                        // delete is called for the same package and permission before add, and the
                        // entry is written before any install check, so it is recorded even when
                        // the live grant below is skipped or fails.
                        db.delete(packageName, permission);
                        PermissionsPolicy pp = new PermissionsPolicy();
                        pp.package_name = packageName;
                        pp.permission = permission;
                        pp.policy = policy;
                        db.add(pp);
                        db.close();

                        //We have not to deny the location permissions on the self
                        if (packageName.equals(context.getPackageName())) {
                            LogUtils.f("Permissions", "Ignoring denying location permission on self: " + permission, context);

                            // For the own package only these two location permissions skip the
                            // live grant; they are still stored above, and other permissions on
                            // self continue below.
                            if (permission.equals("android.permission.ACCESS_COARSE_LOCATION")) {
                                return 200;
                            }

                            if (permission.equals("android.permission.ACCESS_FINE_LOCATION")) {
                                return 200;
                            }
                        }

                        //Also to set the permission on the fly, the package should be installed
                        if (Applications.isPackageInstalled(context, packageName)) {
                            try {

                                PackageManager pm = context.getPackageManager();

                                boolean hasPermission = false;

                                try {
                                    //Check if the permission exists
                                    PermissionInfo pi = pm.getPermissionInfo(permission, 0);
                                    LogUtils.e("Permissions", "Found: " + permission);
                                    LogUtils.e("Permissions", "In package: " + pi.packageName);
                                    hasPermission = true;
                                } catch (PackageManager.NameNotFoundException e2) {
                                    LogUtils.e("Permissions", "Not found " + permission);
                                }

                                // A permission unknown to PackageManager is not applied yet still
                                // returns 200; only a false grant result or an exception gives
                                // 401.
                                if (hasPermission) {
                                    LogUtils.e("Permissions", "Setting permission");
                                    final boolean result = devicePolicyManager.setPermissionGrantState(packageName, permission, policy);
                                    LogUtils.e("Permissions", "Setting result: " + result);

                                    if (!result) {
                                        return 401;
                                    } else {
                                        return 200;
                                    }
                                } else {
                                    LogUtils.e("Permissions", "Not Setting permission");
                                    return 200;
                                }
                            }
                            catch (Exception e) {
                                LogUtils.e("Permissions", "Caught exception");
                                return 401;
                            }
                        }

                        // Package not installed: the stored entry is the only effect, and 200 is
                        // returned.
                        return 200;
                    }
                    break;
            }
        }
        return 405;
    }

    @Override
    public int DeleteNode(final String path)
    {
        // Deletion is not handled; 0 is returned for any path.
        return 0;
    }

}
