/*
 * Static helpers for a device policy controller: they check whether this app is device owner or
 * profile owner, decide whether provisioning may start, and apply or remove owner policies such as
 * lock task packages, user restrictions, permission grant states, hidden apps and store account
 * restrictions. Ownership and provisioning checks call the platform DevicePolicyManager directly,
 * while most policy writes go through the app's own DevicePolicyManager wrapper in the
 * device.functions package. Many methods branch on isDPCDeviceOwner or isProfileOwner, and both
 * report false below Android M, so owner-only branches never run on older releases. Two launch
 * helpers post work to the main looper and then start this app's launcher activity: one after a
 * given delay, the other once a network ping succeeds. The class keeps no state of its own;
 * persisted data lives in shared preferences and PermissionsPolicyDB.
 */
package com.welrerel.omadm.androidforwork.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.RequiresApi;

import com.android.easyapi.device.utils.ManufacturerUtils;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.PolicyComplianceManager;
import com.welrerel.omadm.db.PermissionsPolicy;
import com.welrerel.omadm.db.PermissionsPolicyDB;
import com.welrerel.omadm.security.UserPermission;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class provides a collection of static methods that query and set the provisioning state of
 * the application.
 */
public class ProvisioningStateUtil {

    /**
     * Log tag used by most log calls here; a few calls use their own literal tags instead.
     */
    public static final String TAG = "ProvisioningStateUtil";


    /**
     * Same string as the platform's device owner provisioning action; isProvisioningAllowed
     * compares the incoming action against it with equals, so the match must be exact.
     */
    public static final String ACTION_PROVISION_MANAGED_DEVICE
            = "android.app.action.PROVISION_MANAGED_DEVICE";
    /**
     * Same string as the platform's managed profile provisioning action; on Android M and later,
     * isProvisioningAllowed accepts it with no further state check.
     */
    public static final String ACTION_PROVISION_MANAGED_PROFILE
            = "android.app.action.PROVISION_MANAGED_PROFILE";




    /**
     * String constants that help us identify the accounts on a Android-based device.
     */
    public interface accountTypes {
        /**
         * Account type string for ordinary accounts; setManagedOnlyAllowedAccount writes the same
         * value as a literal rather than reading this constant.
         */
        String GOOGLE_ACNT = "com.google";
        /**
         * Account type string for managed work accounts; the methods below also repeat this value
         * as a literal, so a change here does not reach them.
         */
        String MANAGED_ACNT = "com.google.work";
    }



    /**
     * Empties the lock task allow-list of this admin, so after this call no package may enter lock
     * task mode through it. isLockTaskPermitted builds the opposite, full list.
     */
    public static  void ClearLockTaskPackages(Context context)
    {
        // setLockTaskPackages exists only from API 23, so on older releases the method returns
        // without doing anything.
        if (!versionIsAtLeastM())
            return;

        LogUtils.warn("Lock Task", "Clearing lock task packages", context);

        // The admin component must be this app's DeviceAdminReceiver, because setLockTaskPackages
        // is only accepted from the owning admin.
        ComponentName adminComponent = new ComponentName(context, DeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An empty array replaces any earlier list in full; it does not remove entries one by one.
        dpm.setLockTaskPackages(adminComponent, new String[]{});
    }


    /**
     * Private constructor; every member is static, so the class is never instantiated.
     */
    private ProvisioningStateUtil() {
    }

    /**
     * checks if this package is the device owner.
     */
    public static boolean isDPCDeviceOwner(Context context) {
        // Below Android M this returns false even if the app holds device ownership, so any caller
        // that gates on it skips device owner work on those releases.
        if (!versionIsAtLeastM()) {
            return false;
        }
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isDeviceOwnerApp(context.getPackageName());
    }


    /**
     * Posts a one-shot task to the main looper that restarts this app's launcher activity after
     * millis milliseconds, unless activation has finished in the meantime. A millis of 0 or less
     * runs the task at the next turn of the main loop.
     */
    public static void LaunchDPCAfterDelay(final Context context, int millis)
    {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both checks run when the task fires, not when it is posted, so activation that
                // completes during the delay cancels the launch.
                if (ActivationUtils.isActivated(context))
                    return;

                // Reads the same "ActivationState" preference file and
                // "EnsureWorkEnvironmentComplete" key that are set elsewhere; a missing key counts
                // as not complete.
                SharedPreferences s =  context.getSharedPreferences("ActivationState", Context.MODE_PRIVATE);
                if(s.getBoolean("EnsureWorkEnvironmentComplete", false)){
                    return;
                }

                PackageManager pm = context.getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity,
                    // and starting an activity from such a context requires a new task.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(launchIntent);
            }
        }, millis);
    }

    /**
     * Waits 5 seconds, then pings two fixed hosts on a worker thread, and launches this app once
     * at least one host answers. While both fail it schedules itself again, so it keeps retrying
     * every 5 seconds with no limit. Unlike LaunchDPCAfterDelay, it does not check activation
     * state before launching.
     */
    public static void LaunchDPCAfterPingTest(final Context context)
    {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                // The pings block on Process.waitFor, so they run on a new thread instead of the
                // main looper thread that the handler posts to.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                // Each helper returns the round-trip time in whole milliseconds, or -1 when the
                // host is unreachable or the output cannot be parsed.
                int pingY = pingYoutube();
                int pingW = pingWhatsapp();

                LogUtils.error(TAG,"Ping results: y=" + pingY + ", w=" + pingW);


                // The body always returns, so this acts as a single if: when both hosts fail it
                // schedules a fresh 5-second attempt and this thread ends. If one host answers,
                // for example pingY=-1 and pingW=23, control falls through to the launch.
                while(pingY == -1 && pingW == -1)
                {
                    LogUtils.error(TAG,"Waiting 5 seconds");

                    // The recursive call only posts a new delayed task and returns at once, so the
                    // call stack does not grow across retries.
                    LaunchDPCAfterPingTest(context);

                    return;
                }

                // Reached only after at least one ping succeeded; the launch steps match those in
                // LaunchDPCAfterDelay.
                PackageManager pm = context.getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(launchIntent);

                    }
                }).start();
            }
        }, 5000);

    }



    /**
     * checks if this package is the profile owner.
     */
    public static boolean isProfileOwner(Context context) {
        // Below Android M this returns false, like isDPCDeviceOwner.
        if (!versionIsAtLeastM()) {
            return false;
        }
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();


        LogUtils.debug(TAG, "Package Name: "+ packageName, context);
        // isProfileOwnerApp is queried twice, once for this log line and once for the result, so
        // the two can differ only if ownership changes between the calls.
        LogUtils.debug(TAG, "Package ProfileOwner: "+ dpm.isProfileOwnerApp(packageName), context);

        return dpm.isProfileOwnerApp(packageName);
    }

    /**
     * Returns whether a managed profile or device exists.
     */
    public static boolean isManaged(Context context) {

        // Unlike the owner checks above, this one asks about every active admin, not just this
        // package, so another app's owner status also makes the device count as managed.
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> activeAdmins = dpm.getActiveAdmins();
        // getActiveAdmins returns null when no admin is active, which here means the device is not
        // managed.
        if (activeAdmins == null) {
            return false;
        }

        for (ComponentName component : activeAdmins) {
            // If the application is part of any org managed profile or device owner, we assume
            // Managed Provisioning has finished successfully.
            String packageName = component.getPackageName();
            // The API level check sits inside the loop, so below Lollipop every admin is skipped
            // and the method returns false.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
                    (dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows lock task mode for all system apps and this package, then returns whether lock task
     * mode is permitted for this package.
     */
    public static boolean isLockTaskPermitted(Context context) {
        // Below Android M neither setLockTaskPackages nor isLockTaskPermitted is available, so the
        // method reports false without touching the allow-list.
        if (!versionIsAtLeastM()) {
            return false;
        }

        ComponentName adminComponent = new ComponentName(context, DeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();

        PackageManager pm = context.getPackageManager();
        // MATCH_SYSTEM_ONLY limits the list to apps installed on the system image.
        List<ApplicationInfo> sysAppList = pm.getInstalledApplications(PackageManager.MATCH_SYSTEM_ONLY);

        // One extra slot is reserved for this package. For example, with 3 system apps the array
        // has length 4: indices 0 to 2 hold the system packages and index 3 holds this app.
        String[] newArray = new String[sysAppList.size() + 1];

        int count  = 0;
        for (ApplicationInfo appInfo: sysAppList){
            LogUtils.warn("SystemApp", "System App util: " + appInfo.packageName, context);
            newArray[count] = appInfo.packageName;
            count++;
        }

        // After the loop, count equals sysAppList.size(), so this writes the reserved last slot.
        newArray[count] = context.getPackageName();

        // The new list replaces any earlier allow-list, including the empty one set by
        // ClearLockTaskPackages.
        dpm.setLockTaskPackages(adminComponent, newArray);

        // Checked after the write, so the result reflects the list just set.
        return dpm.isLockTaskPermitted(packageName);
    }



    /**
     * Checks whether provisioning is allowed, e.g. we don't want to allow managed provisioning
     * to run after the device has been set up for a while.
     */
    public static boolean isProvisioningAllowed(Context context, String action) {
        // Check if device owner provisioning is allowed.
        if (ACTION_PROVISION_MANAGED_DEVICE.equals(action)) {
            // The log repeats the same check as the return below, so
            // isDeviceUnprovisionedAndNoDeviceOwner runs twice for each device owner request.
            LogUtils.log("Checking if allowed device owner: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    isDeviceUnprovisionedAndNoDeviceOwner(context)));
            // Device owner provisioning needs Android M or later, device setup not yet finished,
            // and no active admin that is already device or profile owner.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    isDeviceUnprovisionedAndNoDeviceOwner(context);
        }

        // Check if the managed profile provisioning is allowed.
        if (ACTION_PROVISION_MANAGED_PROFILE.equals(action)) {

            // Managed profile provisioning is accepted on any Android M or later device, whatever
            // its setup or ownership state.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ;
        }

        // Any other action, including null, is refused.
        return false;
    }

    /**
     * Checks that the device setup is not yet complete and that no active admin is a device or
     * profile owner.
     */
    public static boolean isDeviceUnprovisionedAndNoDeviceOwner(Context context) {
        // Both parts must hold. A device still in setup with no owner passes; a finished device,
        // or one whose active admin is already an owner, fails.
        return !isDeviceProvisioned(context) && !isManaged(context);
    }

    /**
     * Reports whether the system setting that marks setup as finished is set.
     */
    public static boolean isDeviceProvisioned(Context context) {
        // The default of 0 treats a missing setting as not provisioned; any nonzero value counts
        // as provisioned.
        return (Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0);
    }


    /**
     * Checks whether this package is the profile owner or the device owner.
     * @param context Application context to use for checking the managed state.
     * @return true if this package is the profile owner or the device owner.
     */
    public static boolean isManagedByTestDPC(Context context) {
        // Gives the same answer as isDPCDeviceOwner or isProfileOwner, without their logging.
        if (!versionIsAtLeastM()) {
            return false;
        }

        boolean isManaged = false;
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        // If the application is part of any org managed profile or device owner, we assume
        // Managed Provisioning has finished successfully.
        if (dpm.isProfileOwnerApp(packageName) || dpm.isDeviceOwnerApp(packageName)) {
            isManaged = true;
        }
        return isManaged;
    }


    /**
     * Scans the running process list for a process whose name exactly equals packageName, and
     * returns false when the list or the service is unavailable.
     */
    public static boolean isAppRunning(final Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null)
        {
            final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if (procInfos != null)
            {
                for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    // Logs every process it checks, up to and including the match, so a long
                    // process list makes many log entries.
                    LogUtils.warn("AppProcess","This app is running: " + processInfo.processName, context);
                    // Compares the process name, not a package field, so a process running under a
                    // suffixed name such as "pkg:service" does not match "pkg".
                    if (processInfo.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
            else
            {
                LogUtils.warn("AppProcess", "Could not get process list", context);
            }
        }
        return false;
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public static boolean isAppRunning2(final Context context, final String packageName) {
        // Looks up the usage stats service by its literal service name instead of a Context
        // constant.
        final UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService("usagestats");
        final long endTime = System.currentTimeMillis();
        // The query window is the last 30 seconds (30 * 1000 ms), but INTERVAL_DAILY groups stats
        // into daily buckets, so entries can report last-use times outside that window.
        final long beginTime = endTime - 30 * 1000;

        final List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);

        if (stats != null)
        {

            // Keyed by last-used time, so lastKey() gives the most recently used package; two
            // packages with the same time keep only the one inserted later.
            SortedMap<Long, UsageStats> statsSortedMap = new TreeMap<Long, UsageStats>();

            for (final UsageStats usageStats : stats) {
                statsSortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if(!statsSortedMap.isEmpty()) {
                // The top package is only logged; the method returns false on every path, whatever
                // it finds.
                String topPackageName =  statsSortedMap.get(statsSortedMap.lastKey()).getPackageName();
                LogUtils.warn("AppProcess","Top package: " + topPackageName, context);
            } else {
                LogUtils.warn("AppProcess","Top package map is empty", context);
            }
        }
        return false;
    }


    /**
     * Adds user restrictions after an account has been added. As device owner it adds four
     * restrictions, including no_add_user; otherwise it adds the first three only.
     */
    public static void applyPostAddingAccountConfigs(Context context)
    {
        LogUtils.log("Applying account configs");

        // Fully qualified to tell the app's wrapper apart from the platform DevicePolicyManager
        // imported above.
        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager dpmHelper = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);

        if (isDPCDeviceOwner(context)) {
            LogUtils.debug(TAG, "afw: applying post-adding account configs for DO", context);
            // Both branches share no_install_unknown_sources, no_debugging_features and
            // no_modify_accounts; only the device owner branch also blocks adding users.
            dpmHelper.addUserRestriction("no_install_unknown_sources");
            dpmHelper.addUserRestriction("no_debugging_features");
            dpmHelper.addUserRestriction("no_modify_accounts");
            dpmHelper.addUserRestriction("no_add_user");
        } else {
            LogUtils.warn(TAG, "afw: applying post-adding account configs for WP", context);
            dpmHelper.addUserRestriction("no_install_unknown_sources");
            dpmHelper.addUserRestriction("no_debugging_features");
            dpmHelper.addUserRestriction("no_modify_accounts");
        }
    }

    /**
     * Variant that disables account management for the work account type instead of adding
     * no_modify_accounts. commaSeparatedList must be non-null because split is called on it
     * directly; the parsed list is not read again after it is built.
     */
    public static void applyPostAddingAccountConfigs(Context context, String commaSeparatedList)
    {
        List<String> listItems = new ArrayList<>(Arrays.asList(commaSeparatedList.split(",")));

        LogUtils.log("Applying account configs");

        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager dpmHelper = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        // Runs before the owner check, so both device owner and profile owner setups get it.
        dpmHelper.setAccountManagementDisabled("com.google.work", true);

        if (isDPCDeviceOwner(context)) {
            LogUtils.debug(TAG, "afw: applying post-adding account configs for DO", context);
            dpmHelper.addUserRestriction("no_install_unknown_sources");
            dpmHelper.addUserRestriction("no_debugging_features");
            dpmHelper.addUserRestriction("no_add_user");
        } else {
            LogUtils.warn(TAG, "afw: applying post-adding account configs for WP", context);
            dpmHelper.addUserRestriction("no_install_unknown_sources");
            dpmHelper.addUserRestriction("no_debugging_features");
        }
    }


    /**
     * Tears down device owner mode in a fixed order: remove work accounts, run the compliance
     * deactivation, clear stored permission policies and the lock screen text, and only then give
     * up device ownership.
     */
    public static void deactivateDeviceOwner(final Context context)
    {
        LogUtils.debug(TAG,"Removing all accounts again", context);

        // Accounts are removed first, while the app still holds the rights that any owner-only
        // steps further down may need.
        ActivationUtils.removeAllAndroidForWorkAccounts(context);

        PolicyComplianceManager.onDeactivate(context);



        final com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager dpmHelper = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        LogUtils.debug(TAG,"afw: reset > PermissionsPolicyDB cleared", context);
        // Opened, cleared and closed at once, so no handle is kept after the reset.
        final PermissionsPolicyDB ppDB = PermissionsPolicyDB.open(context);
        ppDB.delete();
        ppDB.close();

        LogUtils.debug(TAG,"afw: reset > Removing device owner", context);
        // An empty string replaces any lock screen message set earlier.
        dpmHelper.setDeviceOwnerLockScreenInfo("");


        // Ownership is rechecked here, so the method can also run when the app is not device
        // owner: the cleanup above still happens and only this step is skipped.
        if(ProvisioningStateUtil.isDPCDeviceOwner(context)) {
            LogUtils.warn(TAG,"Clearing device owner", context);
            dpmHelper.clearDeviceOwnerApp(context.getPackageName());
        }

        LogUtils.warn(TAG, "Done clearing it", context);
    }


    /**
     * Deactivate the DPC from the work Android for Work environment
     */
    public static void deactivateWorkProfile(final Context context)
    {
        // Uses the platform DevicePolicyManager directly, not the app's wrapper.
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Flags value 0 asks for no extra wipe options. The platform decides the scope from the
        // caller's role: a profile owner removes its profile, and a device owner wipes the device.
        devicePolicyManager.wipeData(0);
    }

    /**
     * On Samsung devices outside a work profile, applies the default location permissions
     * through the Samsung enterprise API.
     */
    public static void defaultLocationPermissions(Context context)
    {
        // Logged on every call, including on devices where nothing else happens.
        LogUtils.warn("Location", "We are admin mode", context);

        // Only runs when the manufacturer check passes and this app is not profile owner; in every
        // other case it only logs.
        if(ManufacturerUtils.isSamsung()) {

            try {
                if (!ProvisioningStateUtil.isProfileOwner(context)) {
                    LogUtils.warn("Location", "We are not work profile", context);
                    BaseEnterpriseInfo ei = BaseEnterpriseInfo.getInstance(context);
                    ei.defaultLocationPermissionSamsung(context.getPackageName());
                }

            } catch (Exception e) {
                // Any exception from the enterprise call is logged and swallowed, so the caller
                // always returns normally.
                LogUtils.warn("Location", "Exception message: " + e.getMessage(), context);
                LogUtils.warn("Location", "Exception cause: " + e.getCause(), context);
            }
        }
    }

    /**
     * Denies and then resets to the default state the user-only optional permissions of this
     * package, then sets the permission policy to prompt.
     */
    public static void disableLocationPermissions(Context context)
    {
        // Filled from the optional_permissions resource array below.
        String[] PERMISSIONS;

        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager dpmHelper = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        String packageName = context.getPackageName();

        // Logs the current permission policy before it is overwritten at the end.
        LogUtils.warn("Policy iss", "Policy: " + dpmHelper.getPermissionPolicy(), context);

        PERMISSIONS = context.getResources().getStringArray(R.array.optional_permissions);
        for(String permission : PERMISSIONS)
        {
            // The filter is the opposite of the one in enablePermissions: only user-only
            // permissions are processed here, and the rest are skipped.
            if(!UserPermission.isUserOnlyPermission(context, permission))
            {
                continue;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Setting DENIED and then DEFAULT takes away any existing grant and then hands
                // control of the permission back to the default state.
                dpmHelper.setPermissionGrantState(
                        packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED);


                dpmHelper.setPermissionGrantState(
                        packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
            }
        }

        // Set even below Android M, where the loop above changes nothing.
        dpmHelper.setPermissionPolicy(DevicePolicyManager.PERMISSION_POLICY_PROMPT);

    }

    /**
     * Applies the standard runtime permission handling for this package through the Samsung
     * enterprise API.
     */
    public static void disableLocationPermissionsUsingSamsung(Context context)
    {
        String packageName = context.getPackageName();
        BaseEnterpriseInfo ei = BaseEnterpriseInfo.getInstance(context);
        // One call applies the enterprise API's standard runtime permission handling to this
        // package; no check of ownership or manufacturer happens here.
        ei.grantRuntimePermissionStandard(packageName);
    }

    public static void setApplicationsHidden(final Context context,String [] list, boolean hidden)
    {
        // A null list is logged and ignored; an empty array simply makes no calls.
        if (list == null) {
            LogUtils.warn(TAG, "No apps to show/hide", context);
            return;
        }
        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager dpmHelper = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);

        for (String appToHide : list) {
            // Each package is set on its own call and the result is only logged, so one failure
            // does not stop the rest.
            boolean applied = dpmHelper.setApplicationHidden(appToHide, hidden);
            LogUtils.debug(TAG, "set App: " + appToHide +
                    "as hidden: " + hidden+ ", result: " + applied, context);
        }
    }


    public static void setAppPermissionsGrantState(Context context, String packageName)
    {
        // Applies nothing unless this app is device owner or profile owner; below Android M both
        // checks are false, so nothing is applied.
        if(!(isDPCDeviceOwner(context) || isProfileOwner(context)))
        {
            return;
        }

        PermissionsPolicyDB ppDB = PermissionsPolicyDB.open(context);
        List<PermissionsPolicy> permissionsPolicyList = ppDB.get(packageName);
        // The database is closed as soon as the list is read, before any grant state changes are
        // made.
        ppDB.close();
        if(permissionsPolicyList != null && permissionsPolicyList.size() > 0) {
            com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager dpmHelper = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
            for (PermissionsPolicy pp : permissionsPolicyList)
            {
                // Location permissions are not granted per app.
                if(pp.permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                        pp.permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    LogUtils.debug("Permission", "Not granting policy for :" + pp.permission, context);
                }
                else
                {
                    LogUtils.debug(TAG, "setPermissionGrantState, Package: " +
                            pp.package_name+ ", permission: " +
                            pp.permission+ ", policy: " +
                            pp.policy, context);

                    // The stored policy value is passed on as the grant state, so it must hold one
                    // of the DevicePolicyManager grant state constants.
                    boolean applied = dpmHelper.setPermissionGrantState(
                            pp.package_name, pp.permission, pp.policy);

                    LogUtils.debug(TAG, "setPermissionGrantState, result: " + applied, context);

                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean getOnlyStoreAccountAllowed(Context context)
    {
        // Reads this admin's application restrictions for the store package com.android.vending.
        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager dpmHelper = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        ComponentName adminComponentName = new ComponentName(context, DeviceAdminReceiver.class);
        final Bundle restictions = dpmHelper.getApplicationRestrictions(adminComponentName,
                "com.android.vending");
        // Null when the key was never set.
        String pkgNames = restictions.getString("allowed_accounts");

        // True only when allowed_accounts holds a non-empty string; an empty string counts as not
        // restricted.
        return  (pkgNames != null && !pkgNames.isEmpty());

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void setAsOnlyAllowedAccount(Context context, Account account)
    {
        // Limits the store app to the given account by writing its name as allowed_accounts.
        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager dpmHelper = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        // need to set the restriction for the play store
        ComponentName mAdminComponentName = new ComponentName(context, DeviceAdminReceiver.class);
        final Bundle restictions = dpmHelper.getApplicationRestrictions(mAdminComponentName,
                "com.android.vending");
        // Copies the current restrictions so that other keys already set for the store app
        // survive; only allowed_accounts is replaced.
        final Bundle restictionsNew = new Bundle(restictions);
        restictionsNew.putString("allowed_accounts", account.name);
        // A SecurityException here means the app no longer owns the policy; it is logged and the
        // restriction stays unchanged.
        try {
            dpmHelper.setApplicationRestrictions(mAdminComponentName,
                    "com.android.vending", restictionsNew);
        }catch(SecurityException e)
        {
            // Admin is no longer the policy owner
            LogUtils.warn(TAG, "Admin is not owner", context);
        }
    }

    /**
     * Allows account management for ordinary accounts again, then locks the store app to the
     * managed work account when there is exactly one and no allowed account is set yet.
     */
    public static void setManagedOnlyAllowedAccount(Context context)
    {
        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager dpmHelper = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        dpmHelper.setAccountManagementDisabled("com.google", false);

        AccountManager manager = AccountManager.get(context);
        // getAccountsByType returns an array, which is empty rather than null when no work account
        // exists.
        Account[] accountsMng = manager.getAccountsByType("com.google.work");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Restrict the Play Store to the single managed account
            if(accountsMng.length == 1 && !getOnlyStoreAccountAllowed(context)) {
                LogUtils.warn(TAG, "Set account to the only managed account", context);
                setAsOnlyAllowedAccount(context, accountsMng[0]);
            } else {
                LogUtils.warn(TAG, "The number of accounts is not 1, it is: " + accountsMng.length, context);
            }
        }
    }

    /**
     * Runs a single ping to a fixed host and returns the time in whole milliseconds, or -1 if the
     * host does not answer or anything throws.
     */
    private static int pingYoutube()
    {
        System.out.println("executeCommand");

        Runtime runtime = Runtime.getRuntime();
        Process mIpAddrProcess = null;
        int mPingTime = -1;
        try{
            // "-c 1" sends one echo request, so waitFor returns once that reply or its failure is
            // in.
            mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + "youtube.com");
            // Exit value 0 means a reply came back; any other value leaves the result at -1.
            int mExitValue  = mIpAddrProcess.waitFor();

            BufferedReader inputReader = new BufferedReader(
                    new InputStreamReader(mIpAddrProcess.getInputStream()));

            if(mExitValue==0){
                String inputLine = "";
                // ready() is tested before each read, so only output that is already buffered gets
                // read.
                while(inputReader.ready()){
                    inputLine = inputReader.readLine();
                    if(inputLine.contains("time=")) {
                        // Takes the text between "time=" and the character before "ms". For a line
                        // ending "time=12.3 ms", the substring is "12.3", which parses to 12.3 and
                        // is cast down to 12. If several lines contain "time=", the last one wins.
                        mPingTime = (int)Double.parseDouble(inputLine.substring(
                                inputLine.indexOf("time=") + 5, inputLine.indexOf("ms") - 1));
                    }
                }
            }else{
                //host not reachable
            }

        } catch (Exception e) {
            // Any exception, including a parse failure, is printed and the method returns whatever
            // value mPingTime held at that point.
            e.printStackTrace();
        } finally {
            if (mIpAddrProcess != null) {
                // Destroying the process in finally releases it on both the success and the
                // failure path.
                mIpAddrProcess.destroy();
            }
        }
        return mPingTime;
    }

    /**
     * Same ping and parsing steps as pingYoutube, applied to a second fixed host, so either host
     * alone can satisfy LaunchDPCAfterPingTest.
     */
    private static int pingWhatsapp()
    {
        System.out.println("executeCommand");

        Runtime runtime = Runtime.getRuntime();
        Process mIpAddrProcess = null;
        int mPingTime = -1;
        try{
            // One echo request, as in pingYoutube; a non-zero exit leaves the result at -1.
            mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + "c3.whatsapp.net");
            int mExitValue  = mIpAddrProcess.waitFor();

            BufferedReader inputReader = new BufferedReader(
                    new InputStreamReader(mIpAddrProcess.getInputStream()));

            if(mExitValue==0){
                String inputLine = "";
                while(inputReader.ready()){
                    inputLine = inputReader.readLine();
                    if(inputLine.contains("time=")) {
                        // Same parse: "time=8.9 ms" gives "8.9", which is cast down to 8.
                        mPingTime = (int)Double.parseDouble(inputLine.substring(
                                inputLine.indexOf("time=") + 5, inputLine.indexOf("ms") - 1));
                    }
                }
            }else{
                //host not reachable
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mIpAddrProcess != null) {
                mIpAddrProcess.destroy();
            }
        }
        return mPingTime;
    }

    /**
     * Logs how permissions are handled after activation for the current management mode.
     */
    public static void setPostActivationPermissions(Context context) {
        // Only logs which handling path applies. Device owner is checked first, so profile owner
        // status is looked at only when the app is not device owner.
        if (isDPCDeviceOwner(context)) {
            if(ManufacturerUtils.isSamsung()) {
                LogUtils.warn("Permission Granting", "Handling permissions for DO Samsung", context);
            } else {
                LogUtils.warn("Permission Granting", "Handling permissions for DO Non-Samsung", context);
            }
        }
        else if (ProvisioningStateUtil.isProfileOwner(context)) {
            LogUtils.warn("Permission Granting", "Handling permissions for WP", context);
        }else{
            //standard handling
            if(ManufacturerUtils.isSamsung()) {
                LogUtils.warn("Permission Granting", "Handling permissions for Standard Samsung", context);
            }
            else {
                LogUtils.warn("Permission Granting", "Handling permissions for Standard Non-Samsung", context);
            }
        }
    }

    /**
     * Auto-grants the mandatory, optional and inactive mandatory permissions of this package,
     * skipping user-only permissions. From Android 11 on, the inactive mandatory permissions are
     * reset to the default state after being granted.
     */
    public static void enablePermissions(Context context)
    {
        LogUtils.debug(TAG, "afw: enabling permissions", context);
        LogUtils.log("afw: enabling permissions");

        String[] PERMISSIONS;
        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager dpmHelper = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        String packageName = context.getPackageName();


        // Three resource arrays are handled in turn: mandatory, optional, then inactive mandatory.
        // User-only permissions in each are skipped and never granted automatically.
        PERMISSIONS = context.getResources().getStringArray(R.array.mandatory_permissions);
        for(String permission : PERMISSIONS)
        {
            if(UserPermission.isUserOnlyPermission(context, permission))
            {
                LogUtils.warn(TAG, "Not autogranting: " + permission, context);
                continue;
            }
            // The wrapper's result is only logged; a failed grant does not stop the loop.
            boolean isPermissionGranted = dpmHelper.setPermissionGrantState(
                    packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

            LogUtils.debug(TAG, "afw: granting permission: " +
                    permission + " result: " + isPermissionGranted, context);
            LogUtils.log( "afw: granting permission: " +
                    permission + " result: " + isPermissionGranted);
        }

        PERMISSIONS = context.getResources().getStringArray(R.array.optional_permissions);
        for(String permission : PERMISSIONS)
        {
            if(UserPermission.isUserOnlyPermission(context, permission))
            {
                LogUtils.warn(TAG, "Not autogranting: " + permission, context);
                continue;
            }
            boolean isPermissionGranted = dpmHelper.setPermissionGrantState(
                    packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

            LogUtils.debug(TAG, "afw: granting permission: " +
                    permission + " result: " + isPermissionGranted, context);
            LogUtils.log("afw: granting permission: " +
                    permission + " result: " + isPermissionGranted);
        }

        // This third array is granted like the others, but from Android 11 on each entry is then
        // returned to the default grant state.
        PERMISSIONS = context.getResources().getStringArray(R.array.mandatory_permissions_inact);
        for(String permission : PERMISSIONS)
        {
            if(UserPermission.isUserOnlyPermission(context, permission))
            {
                LogUtils.warn(TAG, "Not autogranting: " + permission, context);
                continue;
            }
            boolean isPermissionGranted = dpmHelper.setPermissionGrantState(
                    packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

            LogUtils.debug(TAG, "afw: granting permission: " +
                    permission + " result: " + isPermissionGranted, context);
            LogUtils.log("afw: granting permission: " +
                    permission + " result: " + isPermissionGranted);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // Runs right after the grant, so on Android 11 and later these permissions end up
                // in the default state instead of staying granted by the admin.
                dpmHelper.setPermissionGrantState(packageName, permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
            }
        }
    }

    /**
     * API 23 check behind the owner, lock task and provisioning helpers above.
     */
    public static boolean versionIsAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * API 24 check.
     */
    public static boolean versionIsAtLeastN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
