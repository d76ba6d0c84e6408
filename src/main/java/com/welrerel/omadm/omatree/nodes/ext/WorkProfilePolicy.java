/*
 * Serves the ./Ext/WorkProfilePolicy subtree for a work profile: user restrictions by leaf name,
 * the global permission policy, hiding or unhiding packages, per-package permission grant states,
 * and a Clear command that deactivates the profile. The constructor builds the policy and user
 * managers only when the app is profile owner, and devicePolicyManager then acts as the gate for
 * writes, reads and Clear. Each handler splits the URI on "/" and dispatches on the segment count
 * and the names at indexes 3 to 6, so "./Ext/WorkProfilePolicy/Restrictions/SafeBoot" gives five
 * segments, "Restrictions" at 3 and "SafeBoot" at 4.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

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

public class WorkProfilePolicy extends OmaTreeNode {

    private static final String PATH = "./Ext/WorkProfilePolicy";

    private static final String TAG = WorkProfilePolicy.class.getSimpleName();

    /**
     * Stays null unless the app was profile owner when this node was built; nothing shown
     * reassigns it, so a later change of ownership is only seen by a new instance.
     */
    private DevicePolicyManager devicePolicyManager;
    /**
     * Set together with devicePolicyManager, so the null check on that field also guards every use
     * of this one.
     */
    private UserManager userManager;

    public WorkProfilePolicy(Context context, OmaTreeEngine engine) {
        super(context, engine);

        this.context = context;

        // The activation mode is only logged; it plays no part in the ownership choice below.
        ActivationPreferences prefs = new ActivationPreferences(context);
        LogUtils.f("Workprofilepolicy: ", "mode is: " + prefs.getAppActivationMode(), context);

        if (ProvisioningStateUtil.isProfileOwner(context)) {
            devicePolicyManager = new DevicePolicyManager(context);
            userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            LogUtils.f(TAG, "DevicePolicyManager is initialized for Work Profile!", context);
        } else {
            LogUtils.f(TAG, "Not an owner!", context);
        }
    }

    /**
     * Category names matched at index 3 of a split URI; Permissions is also matched at index 5 in
     * the per-package seven-segment form, and Policy at index 4.
     */
    private static final String RESTRICTIONS = "Restrictions";
    private static final String POLICY = "Policy";
    private static final String PACKAGE = "Package";
    private static final String PERMISSIONS = "Permissions";

    /**
     * Activate and Deactivate are verbs read at index 4 under Package; Clear is the last segment
     * of a four-segment Execute URI.
     */
    private static final String ACTIVATE = "Activate";
    private static final String CLEAR = "Clear";
    private static final String DEACTIVATE = "Deactivate";

    /**
     * Leaf names under Restrictions. BackupService and ConfigTethering have no case in
     * getMappedRestriction, so they map to the empty string like any unlisted name.
     */
    private static final String UNINSTALL_APPS = "UninstallApps";
    private static final String INSTALL_APPS = "InstallApps";
    private static final String CONFIG_TETHERING = "ConfigTethering";

    private static final String SHARE_LOCATION = "ShareLocation";
    private static final String DISALLOW_BACKUP_SERVICE = "BackupService";
    private static final String ALLOW_PARENT_PROFILE_APP_LINKING = "ParentProfileLinking";
    private static final String ENSURE_VERIFY_APPS = "EnsureVerifyApps";
    private static final String DISALLOW_CONFIG_CELL_BROADCASTS = "ConfigCellBroadcasts";
    private static final String USB_FILE_TRANSFER = "UsbFileTransfer";
    private static final String MOUNT_PHYSICAL_MEDIA = "MountPhysicalMedia";
    private static final String MODIFY_ACCOUNTS = "ModifyAccounts";
    private static final String INSTALL_UNKNOWN_SOURCES = "InstallUnknownSources";
    private static final String SAFE_BOOT = "SafeBoot";
    private static final String SET_WALLPAPER = "Wallpaper";
    private static final String DISALLOW_FUN = "Fun";
    private static final String DISALLOW_CROSS_PROFILE_COPY_PASTE = "CrossProfileCopyPaste";
    private static final String DISALLOW_BLUETOOTH_SHARING = "ShareBluetooth";
    private static final String DISALLOW_REMOVE_USER = "RemoveUser";
    private static final String DISALLOW_APPS_CONTROL = "AppsControl";
    private static final String DISALLOW_SCREEN_CAPTURE = "ScreenCapture";
    private static final String OUTGOING_BEAM = "OutgoingBeam";
    private static final String DEBUGGING_FEATURES = "DebuggingFeatures";
    private static final String DISALLOW_CONFIG_CREDENTIALS = "ConfigCredentials";
    private static final String CONFIG_VPN = "ConfigVpn";

    /**
     * Maps a leaf name to the key used by setUserRestriction and hasUserRestriction; an unlisted
     * name yields "", which ReplaceNode answers with 401 and GetNode with null. ScreenCapture maps
     * to a marker starting with "CUSTOM" that both callers route to the screen-capture calls, and
     * two names map to literal key strings rather than UserManager constants.
     */
    private static String getMappedRestriction(String name) {
        String restriction = "";

        switch (name) {

            case SHARE_LOCATION:
                restriction = UserManager.DISALLOW_SHARE_LOCATION;
                break;

            case ALLOW_PARENT_PROFILE_APP_LINKING:
                restriction = "allow_parent_profile_app_linking";
                break;

            case ENSURE_VERIFY_APPS:
                restriction = "ensure_verify_apps";
                break;

            case DISALLOW_CONFIG_CELL_BROADCASTS:
                restriction = UserManager.DISALLOW_CONFIG_CELL_BROADCASTS;
                break;

            case USB_FILE_TRANSFER:
                restriction = UserManager.DISALLOW_USB_FILE_TRANSFER;
                break;

            case MOUNT_PHYSICAL_MEDIA:
                restriction = UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA;
                break;

            case MODIFY_ACCOUNTS:
                restriction = UserManager.DISALLOW_MODIFY_ACCOUNTS;
                break;

            case INSTALL_UNKNOWN_SOURCES:
                restriction = UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES;
                break;

            case SAFE_BOOT:
                restriction = UserManager.DISALLOW_SAFE_BOOT;
                break;

            case SET_WALLPAPER:
                restriction = UserManager.DISALLOW_SET_WALLPAPER;
                break;

            case DISALLOW_FUN:
                restriction = UserManager.DISALLOW_FUN;
                break;

            case DISALLOW_CROSS_PROFILE_COPY_PASTE:
                restriction = UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE;
                break;

            case DISALLOW_BLUETOOTH_SHARING:
                restriction = UserManager.DISALLOW_BLUETOOTH_SHARING;
                break;

            case DISALLOW_REMOVE_USER:
                restriction = UserManager.DISALLOW_REMOVE_USER;
                break;

            case DISALLOW_APPS_CONTROL:
                restriction = UserManager.DISALLOW_APPS_CONTROL;
                break;

            case DISALLOW_SCREEN_CAPTURE:
                restriction = "CUSTOM_Restrict_Screen_Capture";
                break;

            case OUTGOING_BEAM:
                restriction = UserManager.DISALLOW_OUTGOING_BEAM;
                break;

            case DEBUGGING_FEATURES:
                restriction = UserManager.DISALLOW_DEBUGGING_FEATURES;
                break;

            case UNINSTALL_APPS:
                restriction = UserManager.DISALLOW_UNINSTALL_APPS;
                break;

            case INSTALL_APPS:
                restriction = UserManager.DISALLOW_INSTALL_APPS;
                break;

            case DISALLOW_CONFIG_CREDENTIALS:
                restriction = UserManager.DISALLOW_CONFIG_CREDENTIALS;
                break;

            case CONFIG_VPN:
                restriction = UserManager.DISALLOW_CONFIG_VPN;
                break;
        }

        return restriction;
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
    }

    @Override
    public void ClearCache() {
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {

        // Without profile ownership no write is attempted, whatever the URI.
        if (devicePolicyManager == null) {
            return 405;
        }

        if ((item.LocURI.startsWith(PATH))) {
            // Example: "./Ext/WorkProfilePolicy/Permissions/Policy" splits into ".", "Ext",
            // "WorkProfilePolicy", "Permissions", "Policy", length 5. split drops trailing empty
            // segments, so a URI ending in "/" counts one segment fewer.
            String[] split = item.LocURI.split("/");
            int length = split.length;
            // A bare category such as "./Ext/WorkProfilePolicy/Package" cannot be written.
            if (length == 4) {
                return 405;
            } else if (length == 5) {
                if (split[3].equals(RESTRICTIONS)) {
                    // Only the exact text "1" enables; "0", "true" or any other text passes false.
                    boolean enable = item.Data.equals("1");
                    String restriction = getMappedRestriction(split[4]);

                    // 401 marks a leaf name that getMappedRestriction does not know.
                    if (restriction.equals("")) {
                        return 401;
                    } else {
                        try {
                            // A CUSTOM marker first triggers a direct call with the inverted flag,
                            // so writing "1" sets disallow-screen-capture to false. The marker
                            // string is then still passed to setUserRestriction as a key, and an
                            // exception from either call ends the write with 404.
                            if (restriction.startsWith("CUSTOM")) {
                                switch (restriction) {
                                    case "CUSTOM_Restrict_Backup_Service":
                                        devicePolicyManager.setBackupServiceEnabled(enable);
                                        //Backup service and screen capture go in pair
                                        devicePolicyManager.setDisallowScreenCapture(!enable);
                                        break;
                                    case "CUSTOM_Restrict_Screen_Capture":
                                        devicePolicyManager.setDisallowScreenCapture(!enable);
                                        break;
                                }
                            }

                            LogUtils.f("Morgan", "Apply restriction", context);
                            devicePolicyManager.setUserRestriction(restriction, enable);

                        } catch (Exception e) {
                            LogUtils.f("Morgan", "Exception here", context);
                            LogUtils.f("Morgan", "IT IS:" + e.getCause() + " and look: " + e.getMessage(), context);
                            return 404;
                        }

                        return 200;
                    }
                } else if (split[3].equals(PERMISSIONS)) {

                    if (split[4].equals(POLICY)) {

                        // Only the literal texts "0", "1" and "2" are passed on as the policy
                        // number; anything else, even " 1", gets 401. A Permissions leaf other
                        // than Policy falls through to the final 405.
                        switch (item.Data) {
                            case "2":
                                devicePolicyManager.setPermissionPolicy(2);
                                break;

                            case "1":
                                devicePolicyManager.setPermissionPolicy(1);
                                break;

                            case "0":
                                devicePolicyManager.setPermissionPolicy(0);
                                break;
                            default:
                                return 401;
                        }

                        return 200;
                    }
                } else if (split[3].equals(PACKAGE)) {

                    // Package hiding is refused with 401 on API 22 and below.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        return 401;
                    }

                    String pckgs = item.Data;

                    // This check runs before the verb is read, so empty data returns 401 even
                    // under an unrecognised verb.
                    if (pckgs.equals("")) {
                        return 401;
                    }

                    // Names are split on commas and not trimmed: "com.a,com.b" gives two names,
                    // while "com.a, com.b" gives " com.b" with a leading space.
                    String[] pkgNames = pckgs.split(",");

                    // Activate unhides the listed packages and Deactivate hides them; any other
                    // verb returns 405 with nothing changed.
                    if (split[4].equals(ACTIVATE)) {
                        ProvisioningStateUtil.setApplicationsHidden(context, pkgNames, false);
                        LogUtils.d(TAG, "Unhiding packages: " + item.Data, context);
                        LogUtils.d(TAG, "System packages are been restored!", context);
                    } else if (split[4].equals(DEACTIVATE)) {
                        ProvisioningStateUtil.setApplicationsHidden(context, pkgNames, true);
                        LogUtils.d(TAG, "Hiding packages: " + item.Data, context);
                        LogUtils.d(TAG, "System packages are been hidden!", context);
                    } else {
                        return 405;
                    }

                    return 200;
                }
            } else if (length == 7) {
                if (split[3].equals(PACKAGE) && split[5].equals(PERMISSIONS)) {
                    /*
                     * Expected: ./Ext/WorkProfilePolicy/Package/<package>/Permissions/<permission>
                     * with the grant state as int data
                     */
                    String packageName = split[4];
                    String permission = split[6];
                    // Parsed before the empty-segment check, so non-numeric data throws here even
                    // when the package segment is empty.
                    int mode = Integer.parseInt(item.Data);

                    // Only the package segment can be empty here: an empty last segment is dropped
                    // by split, leaving six segments, a shape this method does not handle.
                    if (packageName.equals("") || permission.equals("")) {
                        return 405;
                    }

                    //store the policy in the database
                    PermissionsPolicyDB db = PermissionsPolicyDB.open(context);
                    // The row for this package and permission is deleted and the new one added
                    // before any check below, so the requested mode stays stored even when the
                    // grant is skipped or fails.
                    db.delete(packageName, permission);

                    PermissionsPolicy policy = new PermissionsPolicy();
                    policy.package_name = packageName;
                    policy.permission = permission;
                    policy.policy = mode;

                    db.add(policy);
                    db.close();

                    // Turns false only when the package manager has no permission by this name.
                    boolean found = true;

                    // For this app's own package, coarse and fine location are answered with 200
                    // and never applied, whatever the mode; the stored row still records the mode,
                    // and other permissions continue below.
                    if (packageName.equals(context.getPackageName())) {
                        LogUtils.e("Permissions", "Ignoring denying location permission on self: " + permission);

                        if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            return 200;
                        }
                        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            return 200;
                        }
                    }

                    // A package that is not installed gets 200 with only the stored row written.
                    if (Applications.isPackageInstalled(context, packageName)) {
                        // if it is installed, we apply the policy
                        try {
                            PackageManager pm = context.getPackageManager();

                            try {
                                PermissionInfo pi = pm.getPermissionInfo(permission, 0);
                                LogUtils.e("Permissions", "Found: " + permission);
                                LogUtils.e("Permissions", "In package: " + pi.packageName);
                            } catch (PackageManager.NameNotFoundException e1) {
                                LogUtils.e("Permissions", "Not found " + permission);
                                found = false;
                            }

                            // An unknown permission name is reported as 200 without a grant call;
                            // only a known name reaches setPermissionGrantState, whose false
                            // result maps to 401.
                            if (found) {
                                LogUtils.e("Permissions", "Setting permission");

                                boolean result = devicePolicyManager.setPermissionGrantState(packageName, permission, mode);
                                LogUtils.e("Permissions", "Setting result: " + result);

                                return (result) ? 200 : 401;

                            } else {
                                LogUtils.e("Permissions", "Not Setting permission");
                                return 200;
                            }

                        } catch (Exception e) {
                            // Any other exception in this block, including one from the grant
                            // call, becomes 401.
                            LogUtils.e("Permissions", "Caught exception");
                            return 401;
                        }
                    }

                    return 200;
                }
            }
        }

        return 405;
    }

    @Override
    public int DeleteNode(String uri) {
        // Delete and Add return 0 for every input, unlike the 200 and 405 codes the other handlers
        // use.
        return 0;
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        return 0;
    }

    @Override
    public int ExecuteNode(String uri) {

        // Only "./Ext/WorkProfilePolicy/Clear" runs anything; the ownership check sits inside that
        // branch, so any other URI returns 405 whether or not the app is profile owner.
        if (uri.startsWith(PATH)) {

            String[] split = uri.split("/");

            if (split.length == 4) {
                if (split[3].equals(CLEAR)) {
                    if (devicePolicyManager == null) {
                        return 405;
                    }
                    ProvisioningStateUtil.deactivateWorkProfile(context);
                    return 200;
                }
            }
        }

        return 405;
    }

    @Override
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public OmaTreeItem GetNode(String uri) {

        // Without profile ownership every read returns null.
        if (devicePolicyManager == null) {
            LogUtils.f("RestrictionsWork", "DevicePolicyManager is null", context);
            return null;
        }

        LogUtils.f("RestrictionsWork", "Get node", context);

        if (uri.startsWith(PATH)) {
            LogUtils.f("RestrictionsWork", "It starts with: " + PATH, context);
            String[] split = uri.split("/");
            int length = split.length;
            if (length == 4) {

                if (split[3].equals(RESTRICTIONS)) {

                    // Lists every restriction the user manager reports as "key:value" lines ending
                    // in CRLF, so a key k set to true adds "k:true\r\n"; an empty bundle gives
                    // empty data.
                    StringBuffer policiesChain = new StringBuffer();
                    Bundle bundle = userManager.getUserRestrictions();

                    for (String key : bundle.keySet()) {

                        LogUtils.d(TAG, key + " is a key in the bundle, v: "
                                + bundle.get(key), context);
                        policiesChain.append(key + ":" + bundle.get(key)
                                + "\r\n");

                    }

                    return new OmaTreeItem(uri, null,
                            "chr", policiesChain.toString());
                }

            } else if (length == 5) {
                LogUtils.f("RestrictionsWork", "Length is 5", context);

                if (split[3].equals(PERMISSIONS)) {

                    if (split[4].equals(POLICY)) {
                        // Read counterpart of the Permissions/Policy write, returning the
                        // manager's current policy number as text.
                        int policy = devicePolicyManager.getPermissionPolicy();
                        return new OmaTreeItem(uri, null, "int", policy + "");
                    }

                } else if (split[3].equals(RESTRICTIONS)) {

                    LogUtils.f("RestrictionsWork", "Path: " + uri, context);

                    String restriction = getMappedRestriction(split[4]);
                    // The "" of an unlisted name does not start with CUSTOM and goes on to the
                    // empty check below. For the screen-capture marker the value is the inverse of
                    // the disallow flag, matching ReplaceNode: writing "1" sets the flag to false,
                    // and reading then gives !false, "1".
                    if (restriction.startsWith("CUSTOM")) {

                        boolean restricted = false;
                        switch (restriction) {
                            case "CUSTOM_Restrict_Backup_Service":
                                restricted = devicePolicyManager.getDisallowBackupService();
                                break;
                            case "CUSTOM_Restrict_Screen_Capture":
                                restricted = !devicePolicyManager.getDisallowScreenCapture();
                                break;
                        }

                        return new OmaTreeItem(uri, null,
                                "int", restricted ? "1" : "0");
                    }

                    LogUtils.f("RestrictionsWork", "Not a custom path", context);

                    // An unlisted leaf name skips this branch and ends at the final null.
                    if (!restriction.equals("")) {

                        boolean restricted = userManager.hasUserRestriction(restriction);
                        LogUtils.f("RestrictionsWork", "Restricted is: " + restricted, context);
                        return new OmaTreeItem(uri, null,
                                "int", restricted ? "1" : "0");
                    } else {
                        LogUtils.f("RestrictionsWork", "Restriction is empty", context);
                    }

                }

            } else if (length == 6) {

                // IsActive is read-only: ReplaceNode has no six-segment case.
                if (split[3].equals(PACKAGE) && split[5].equals("IsActive")) {

                    // Below API 24 the node answers null.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        return null;
                    }

                    String pkgName = split[4];
                    // The value is 1 when the package is not hidden (Activate) and 0 when it is
                    // (Deactivate).
                    int active = !devicePolicyManager.isApplicationHidden(pkgName) ? 1 : 0;
                    return new OmaTreeItem(uri, null,
                            "int", active + "");
                }

            } else if (length == 7) {

                if (split[3].equals(PACKAGE) && split[5].equals(PERMISSIONS)) {
                    String packageName = split[4];
                    String permission = split[6];

                    // An empty package segment or an uninstalled package gives an item with empty
                    // int data rather than null.
                    if (packageName.equals("") || permission.equals("")) {
                        return new OmaTreeItem(uri, null,
                                "int", "");
                    }

                    boolean Installed = Applications.isPackageInstalled(context, packageName);

                    if (!Installed) {
                        return new OmaTreeItem(uri, null,
                                "int", "");
                    } else {

                        // Reads the live grant state from the manager, not the row stored by
                        // ReplaceNode, so a mode stored for a package before it was installed does
                        // not show here.
                        int policy = devicePolicyManager.getPermissionGrantState(packageName, permission);
                        return new OmaTreeItem(uri, null, "int", policy + "");
                    }


                }
            }
        }

        // Any URI outside the handled shapes, including an unlisted restriction name, returns
        // null.
        return null;
    }
}
