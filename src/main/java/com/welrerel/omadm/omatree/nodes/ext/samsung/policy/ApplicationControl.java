/*
 * Maps the ApplicationControl subtree of the management tree onto the Samsung application policy.
 * Replace sets the app-store, voice-dialer, browser and YouTube toggles, the enabled state of
 * single packages, and whole whitelist or blacklist modes. Get reports installed package ids and
 * per-package enabled state, and Delete uninstalls a package. Add only stages a comma-separated
 * list of system packages in a static field, which the whitelist path later disables and
 * ClearCache resets, so that Add must come before the whitelist Replace. Both list modes start by
 * removing this app's own list entries through clearLists before applying new ones.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;
import android.text.TextUtils;

import com.android.easyapi.device.functions.Applications;
import com.android.easyapi.device.functions.ApplicationPolicyAdapter;
import com.android.easyapi.device.functions.SamsungPolicyManager;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.receivers.ApplicationsReceiver;
import com.samsung.android.knox.application.AppControlInfo;

import java.util.ArrayList;
import java.util.List;

public class ApplicationControl extends OmaTreeNode
{
    private static final String TAG = "ApplicationControl";

    /**
     * Leaf paths handled here; the Allow paths are matched ignoring case, WhiteList, BlackList and
     * SystemAppsBlackList exactly, and Packages only as a prefix.
     */
    private static final String Path_SystemBlackList = "./Ext/Samsung/Policy/ApplicationControl/SystemAppsBlackList";
    private static final String Path_WhiteList       = "./Ext/Samsung/Policy/ApplicationControl/WhiteList";
    private static final String Path_BlackList       = "./Ext/Samsung/Policy/ApplicationControl/BlackList";
    private static final String Path_AllowAppCenter  = "./Ext/Samsung/Policy/ApplicationControl/AllowAppCenter";
    private static final String Path_AllowVoiceDialing = "./Ext/Samsung/Policy/ApplicationControl/AllowVoiceDialing";
    private static final String Path_AllowNativeBrowser = "./Ext/Samsung/Policy/ApplicationControl/AllowNativeBrowser";
    private static final String Path_AllowYouTube     = "./Ext/Samsung/Policy/ApplicationControl/AllowYouTube";
    private static final String Path_Packages        = "./Ext/Samsung/Policy/ApplicationControl/Packages";

    private ApplicationPolicyAdapter mApplicationPolicyManager;
    /**
     * Static, so a list staged by AddNode on one instance is seen by every instance; null means
     * there are no extra system packages to disable.
     */
    private static String[] sysBlackListPackages;

    private Applications apps;

    public ApplicationControl(Context context, OmaTreeEngine engine)
    {
        super(context, engine);

        // The application policy comes from SamsungPolicyManager.getInstance once, at
        // construction, and apps supplies labels, system-app checks and the installed package
        // list.
        mApplicationPolicyManager = SamsungPolicyManager.getInstance(context).getApplicationPolicy();
        apps = new Applications(context);
    }

    @Override
    public int AddNode(OmaTreeItem item)
    {
        // Only SystemAppsBlackList can be added and any other path gets 405; data "a,b" becomes
        // {"a","b"}, while null or empty data keeps the earlier list yet still returns 200.
        if (item.LocURI.equals(Path_SystemBlackList))
        {
            String pkgs = item.Data;
            if (pkgs != null && !pkgs.equals("")) sysBlackListPackages = pkgs.split(",");
            return 200;
        }

        return 405;
    }

    @Override
    public void CommitAdd(OmaTreeItem item)
    {
        return;
    }

    @Override
    public int DeleteNode(String LocURI)
    {

        // Splitting ./Ext/Samsung/Policy/ApplicationControl/Installed/X on '/' gives 7 parts, ".",
        // Ext, Samsung, Policy, ApplicationControl, Installed, X, so path[6] is the package id;
        // any other depth falls through to 405.
        String[] path = LocURI.split("/");
        if (LocURI.startsWith("./Ext/Samsung/Policy/ApplicationControl/Installed/") && path.length == 7)
        {
            // ./Ext/Samsung/Policy/ApplicationControl/Installed/X

            String pkg = path[6];
            // Checks run in order: not installed gives 500, a system app gives 539, a failed
            // uninstall gives 401, and only a completed uninstall reaches the notification and
            // 200.
            if (!mApplicationPolicyManager.isApplicationInstalled(pkg))
                return 500;

            // system apps cannot be uninstalled
            if (apps.packages.isSystemApp(pkg))
                return 539;

            // get app label
            String label = apps.getLabel(pkg);
            // The label is read before uninstalling, while the package still exists, so the
            // notification shown afterwards can still name it.
            LogUtils.debug(TAG, "App to be Uninstalled: " + label, this.context);

            // uninstall
            if (!mApplicationPolicyManager.uninstallApplication(pkg, false))
                return 401;

            // confirm uninstallation
            ApplicationsReceiver.showUninstalledNotification(this.context, label);
            return 200;

        }
        return 405;
    }

    @Override
    public int ExecuteNode(String LocURI)
    {
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String LocURI)
    {
        OmaTreeItem item = null;

        String[] path = LocURI.split("/");
        // Packages itself splits into 6 parts; Packages/X/Allow splits into 8, with path[6] the
        // package and path[7] the operation. Any other shape or operation leaves item null.
        if (LocURI.startsWith(Path_Packages))
        {
            if (path.length == 6)
            {
                // ./Ext/Samsung/Policy/ApplicationControl/Packages
                String pkgs[] = apps.packages.getIds();
                // Package ids are joined with '/', so {a, b} is returned as "a/b" in a node of
                // format "node".
                item = new OmaTreeItem(LocURI, "node", null, TextUtils.join("/", pkgs));
            }
            else if (path.length == 8)
            {
                // ./Ext/Samsung/Policy/ApplicationControl/Packages/X/Allow
                String pkg = path[6];
                String operation = path[7];

                if (operation.equals("Allow"))
                {
                    // Reports the package's enabled state as an int, "1" when enabled and "0"
                    // otherwise.
                    item = new OmaTreeItem(LocURI, "int", null, mApplicationPolicyManager.getApplicationStateEnabled(pkg) ? "1" : "0");
                }
            }
        }

        return item;
    }

    @Override
    public void ClearCache()
    {
        // Drops the staged system blacklist, so a later whitelist disables only the installed
        // packages that are not exempt.
        sysBlackListPackages = null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item)
    {
        String LocURI = item.LocURI;

        String[] path = LocURI.split("/");
        // WhiteList and BlackList are handled before the Integer.parseInt further down, because
        // their data is a comma list and would throw there.
        if (LocURI.equals(Path_WhiteList))
        {
            // app monitoring mode whitelist
            String list = item.Data;
            // An empty whitelist goes straight to disableAllPackages instead of setWhiteList, so
            // no listed package is enabled or whitelisted afterwards; only this app is re-enabled
            // and whitelisted at the end of that method.
            if (list.equals(""))
            {
                LogUtils.debug(TAG, "Empty White List Received", this.context);
                disableAllPackages(new String[] { "" });
            }
            else
            {
                LogUtils.debug(TAG, "WhiteList Received: " + list, this.context);
                // Data "a,b,c" whitelists 3 apps; entries are used exactly as sent, without
                // trimming spaces.
                String[] pkgs = list.split(",");
                LogUtils.debug(TAG, "Whitelisting " + pkgs.length + " Apps", this.context);
                setWhiteList(pkgs);
            }
            return 200;
        }
        else if (LocURI.equals(Path_BlackList))
        {
            // app monitoring mode blacklist
            String blackVal = item.Data;
            // An empty blacklist only clears this app's list entries and re-enables every disabled
            // package.
            if (blackVal.equals(""))
            {
                LogUtils.debug(TAG, "Empty BLack List Received", this.context);
                enableAllPackages();
            }
            else
            {
                LogUtils.debug(TAG, "BlackList Received: " + blackVal, this.context);
                String varPkgs[] = blackVal.split(",");
                LogUtils.debug(TAG, "Blacklisting " + varPkgs.length + " Apps", this.context);
                setBlackList(varPkgs);
            }
            return 200;
        }

        // Data "1" means allow and any other integer means disallow; non-numeric data throws
        // NumberFormatException out of this method. success stays null when no branch matches,
        // which yields 405, while false yields 401.
        boolean allowed = Integer.parseInt(item.Data) == 1;
        Boolean success = null;
        LogUtils.info(TAG, "REPLACE: " + LocURI + " allow=" + allowed, this.context);

        // Each toggle stores the boolean returned by its policy call; the stage log lines only
        // record which branch ran.
        if (Path_AllowAppCenter.equalsIgnoreCase(LocURI))
        {
            success = mApplicationPolicyManager.setAndroidMarketEnabled(allowed);
            LogUtils.info(TAG, "stage: 1", this.context);
        }
        else if (Path_AllowVoiceDialing.equalsIgnoreCase(LocURI))
        {
            success = mApplicationPolicyManager.setVoiceDialerEnabled(allowed);
            LogUtils.info(TAG, "stage: 2", this.context);
        }
        else if (Path_AllowNativeBrowser.equalsIgnoreCase(LocURI))
        {
            success = mApplicationPolicyManager.setAndroidBrowserEnabled(allowed);
            LogUtils.info(TAG, "stage: 3", this.context);
        }
        else if (Path_AllowYouTube.equalsIgnoreCase(LocURI))
        {
            success = mApplicationPolicyManager.setYouTubeEnabled(allowed);
            LogUtils.info(TAG, "stage: 4", this.context);
        }
        else if (LocURI.startsWith(Path_Packages))
        {
            if (path.length == 8)
            {
                // ./Ext/Samsung/Policy/ApplicationControl/Packages/X/Allow
                String pkg = path[6];
                String operation = path[7];

                if (operation.equals("Allow"))
                {
                    // Allowing calls enablePackage and disallowing calls setDisableApplication; an
                    // operation other than Allow leaves success null, giving 405.
                    success = allowed ? mApplicationPolicyManager.enablePackage(pkg) : mApplicationPolicyManager.setDisableApplication(pkg);
                    LogUtils.info(TAG, "stage: 5", this.context);
                }
            }
        }

        LogUtils.info(TAG, "successful: " + success, this.context);
        if (success == null) return 405;
        return !success ? 401 : 200;
    }

    /**
     * Clears the lists and re-enables all disabled packages.
     */
    private void enableAllPackages()
    {
        // Clearing comes first so this app's blacklist entries are gone; the list of disabled
        // packages is then re-enabled in a single call.
        clearLists();
        String[] disapps = mApplicationPolicyManager.getApplicationStateList(false);
        mApplicationPolicyManager.setPackagesEnabled(disapps, true);

        LogUtils.debug(TAG, "Enabled all Apps", this.context);
    }

    /**
     * Follows the same steps as the overload below but exempts no package: everything installed
     * and every staged system package is disabled, then this app is re-enabled.
     */
    private void disableAllPackages()
    {
        String ownPackageId = this.context.getPackageName();
        clearLists();
        mApplicationPolicyManager.addToBlackList(".*");

        // disable all installed packages
        apps.packages.refresh();
        mApplicationPolicyManager.setPackagesEnabled(apps.packages.getInstalledPackages(), false);
        if (sysBlackListPackages != null && sysBlackListPackages.length > 0)
        {
            mApplicationPolicyManager.setPackagesEnabled(sysBlackListPackages, false);
        }
        LogUtils.debug(TAG, "Disabled All Apps", this.context);

        // keep own package whitelisted and enabled
        mApplicationPolicyManager.addToWhiteList(ownPackageId);
        // Enabling happens after every disable call, so this app ends up enabled even though it is
        // among the installed packages disabled above.
        mApplicationPolicyManager.enablePackage(ownPackageId);
    }

    /**
     * Blacklists everything, disables installed packages minus the exempt ones, then the staged
     * system packages, and finally whitelists and enables this app. Exempt packages are neither
     * enabled nor whitelisted here; setWhiteList does that after the call. With installed {a, b,
     * c} and exempt {b}, only a and c are disabled.
     */
    private void disableAllPackages(String[] to_be_enabled)
    {
        String ownPackageId = this.context.getPackageName();
        clearLists();

        // Disable all packages, known and yet unknown
        apps.packages.refresh();
        // The blanket blacklist entry is added after clearLists, so that call cannot remove it
        // again.
        mApplicationPolicyManager.addToBlackList(".*");

        // get installed packages
        apps.packages.refresh();
        String[] syspkgs = apps.packages.getInstalledPackages();

        // collect installed packages
        ArrayList<String> syspkgs_explicit = new ArrayList<String>();
        for (int i = 0; i < syspkgs.length; i++)
        {
            syspkgs_explicit.add(syspkgs[i]);
        }

        // keep the given packages enabled
        for (int i = 0; i < to_be_enabled.length; i++)
        {
            // ArrayList.remove(Object) drops only the first equal entry, and a name that is not
            // installed is simply ignored.
            syspkgs_explicit.remove(to_be_enabled[i]);
        }

        // disable the remaining packages
        String[] pkgs_explicitt = new String[syspkgs_explicit.size()];
        String[] pkgs_explicit = syspkgs_explicit.toArray(pkgs_explicitt);
        mApplicationPolicyManager.setPackagesEnabled(pkgs_explicit, false);

        // disable blacklisted system packages
        if (sysBlackListPackages != null && sysBlackListPackages.length > 0)
        {
            // Staged system packages are disabled even if they were exempted above; setWhiteList
            // re-enables the given packages afterwards, so a whitelisted system package still ends
            // up enabled.
            mApplicationPolicyManager.setPackagesEnabled(sysBlackListPackages, false);
        }

        LogUtils.debug(TAG, "Disabled All Apps", this.context);

        // keep own package whitelisted and enabled
        mApplicationPolicyManager.addToWhiteList(ownPackageId);
        // As in the other overload, this app is re-enabled after all disable calls so it stays
        // usable.
        mApplicationPolicyManager.enablePackage(ownPackageId);
    }

    /**
     * Black list the provided packages
     *
     * @param pkgs package names to disable and black list
     */
    private void setBlackList(String[] pkgs)
    {
        // Starting from enableAllPackages undoes an earlier whitelist mode, so only the given
        // packages end up disabled and blacklisted.
        enableAllPackages();
        mApplicationPolicyManager.setPackagesEnabled(pkgs, false);

        for (String pkg : pkgs)
        {
            mApplicationPolicyManager.addToBlackList(pkg);
            LogUtils.debug(TAG, "Black listing: " + pkg, this.context);
        }
        LogUtils.debug(TAG, "Disallowed Black List", this.context);
    }

    /**
     * Disable all other packages, then enable and white list the provided ones
     *
     * @param pkgs package names to enable and white list
     */
    private void setWhiteList(String[] pkgs)
    {
        // own package is always kept on the whitelist
        String ownPackageId = this.context.getPackageName();

        // clear the lists and disable all other packages
        disableAllPackages(pkgs);

        // allow the whitelisted apps to be used
        mApplicationPolicyManager.setPackagesEnabled(pkgs, true);

        // white list apps
        for (String pkg : pkgs)
        {
            // Whitelist entries are added only after disableAllPackages returns, since its
            // clearLists would otherwise remove them again.
            mApplicationPolicyManager.addToWhiteList(pkg);
            LogUtils.debug(TAG, "Allowed Installation of: " + pkg, this.context);
        }

        // keep own package whitelisted
        mApplicationPolicyManager.addToWhiteList(ownPackageId);
        LogUtils.debug(TAG, "Allowed Installation of: " + ownPackageId, this.context);

        LogUtils.debug(TAG, "Enabled White List", this.context);
    }

    /**
     * Logs the whitelist and blacklist entries owned by this app; every admin name is logged, but
     * only entries whose admin matches this app's package are listed, and a null list is skipped.
     */
    public void printLists()
    {
        List<AppControlInfo> whitelist = mApplicationPolicyManager.getWhiteLists();
        if (whitelist != null)
        {
            for (int i = 0; i < whitelist.size(); i++)
            {
                AppControlInfo list = whitelist.get(i);

                LogUtils.debug(TAG, "Admin: " + list.adminPackageName, this.context);
                if (list.adminPackageName.equals(this.context.getPackageName()))
                {
                    List<String> pkgslist = list.entries;
                    for (int j = 0; j < pkgslist.size(); j++)
                    {
                        LogUtils.debug(TAG, "from white List: " + pkgslist.get(j), this.context);
                    }
                }
            }
        }

        List<AppControlInfo> blacklist = mApplicationPolicyManager.getBlackLists();
        if (blacklist != null)
        {
            for (int i = 0; i < blacklist.size(); i++)
            {
                AppControlInfo list = blacklist.get(i);

                LogUtils.debug(TAG, "Admin: " + list.adminPackageName, this.context);
                if (list.adminPackageName.equals(this.context.getPackageName()))
                {
                    List<String> pkgslist = list.entries;
                    for (int j = 0; j < pkgslist.size(); j++)
                    {
                        LogUtils.debug(TAG, "from black List: " + pkgslist.get(j), this.context);
                    }
                }
            }
        }
    }

    /**
     * Only entries whose admin package equals this app's package are removed, so list entries set
     * by other admins stay in place; a null list from the policy is skipped.
     */
    private void clearLists()
    {
        // remove own entries from the white and black lists

        List<AppControlInfo> whitelist = mApplicationPolicyManager.getWhiteLists();

        if (whitelist != null)
        {
            for (int i = 0; i < whitelist.size(); i++)
            {
                AppControlInfo list = whitelist.get(i);

                LogUtils.debug(TAG, "Admin: " + list.adminPackageName, this.context);
                if (list.adminPackageName.equals(this.context.getPackageName()))
                {
                    List<String> pkgslist = list.entries;
                    for (int j = 0; j < pkgslist.size(); j++)
                    {
                        LogUtils.debug(TAG, " Removing from white List: " + pkgslist.get(j), this.context);
                        mApplicationPolicyManager.removeAppFromWhiteList(pkgslist.get(j));
                    }
                }
            }
        }

        List<AppControlInfo> blacklist = mApplicationPolicyManager.getBlackLists();

        if (blacklist != null)
        {
            for (int i = 0; i < blacklist.size(); i++)
            {
                AppControlInfo list = blacklist.get(i);

                LogUtils.debug(TAG, "Admin: " + list.adminPackageName, this.context);
                if (list.adminPackageName.equals(this.context.getPackageName()))
                {
                    List<String> pkgslist = list.entries;
                    for (int j = 0; j < pkgslist.size(); j++)
                    {
                        LogUtils.debug(TAG, " Removing from black List: " + pkgslist.get(j), this.context);
                        mApplicationPolicyManager.removeAppFromBlackList(pkgslist.get(j));
                    }
                }
            }
        }

    }




}
