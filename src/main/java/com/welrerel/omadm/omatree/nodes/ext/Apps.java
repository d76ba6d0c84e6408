/*
 * Serves the ./Ext/Apps subtree, where a server stages app installs and removals, uploads APK
 * files and reads back installed and running apps. Adds under PublicApp and RemoveApp only store
 * notification and package fields in static variables. A later Execute of PublicApp/Install or
 * RemoveApp/Uninstall consumes those fields, so the leaves must be added first. An upload starts
 * with Installed/<id>/Name, which creates the target file in external storage and keeps it in the
 * static apkFile. After that comes either Download, which fills the file in the background, or a
 * series of Apk chunks appended until the last one triggers package detection and a broadcast.
 * Gets rebuild their values on each call from the Applications function taken from the engine, and
 * ClearCache resets the staged state.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.android.easyapi.device.functions.Applications;
import com.android.easyapi.utils.IntentUtils;
import com.android.easyapi.utils.LogUtils;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.ApplicationInfoDB;
import com.welrerel.omadm.db.ApplicationtoUninstallDB;
import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.db.UninstallAppInfo;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.protocol.util.MobitUtils;
import com.welrerel.omadm.receivers.ApplicationsReceiver;
import com.welrerel.omadm.task.ApkDownloadTask;
import com.welrerel.omadm.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Apps extends OmaTreeNode {
    private final static String TAG = Apps.class.getSimpleName();
    private final static String PATH = "./Ext/Apps";
    private final static String INSTALLED_PATH = PATH + "/Installed";
    private final static String RUNNING_PATH = PATH + "/Running";

    private final static String INSTALL = "Install";
    private final static String UNINSTALL = "Uninstall";
    /**
     * In the tree the package-name leaf is called ProductID.
     */
    private final static String PACKAGE_NAME = "ProductID";
    private final static String NOTIFICATION_TAG = "NotificationId";

    private final static String NOTIFICATION_CONTENT = "NotificationContent";
    private final static String NOTIFICATION_TICKER = "NotificationTicker";
    private final static String NOTIFICATION_TITLE = "NotificationTitle";

    private final static String PUBLIC_PATH = PATH + "/PublicApp";
    private final static String REMOVE_APP_PATH = PATH + "/RemoveApp";
    /**
     * Staged by AddNode under PublicApp and read when Install executes. These fields are static,
     * so every Apps instance shares them until ClearCache.
     */
    private static String notificationContent = "";
    /**
     * Default notification id, restored by ClearCache. ExecuteNode passes it through
     * Integer.parseInt, so it must hold a decimal integer string when Install runs.
     */
    private static String notificationId = "60";
    private static String notificationTicker = "";
    private static String notificationTitle = "";
    private static String packageIdentifier = "";
    private static String packageName = "";

    private final static String ENABLE_SYSTEM_APP_PATH = PATH + "/EnableSystemApps";

    /**
     * Source of installed and running app data, fetched from the engine once at construction.
     */
    private Applications apps;

    /**
     * Monitor that waitWhileEmpty sleeps on. appsFromProfile is the value it waits to see become
     * non-empty.
     */
    private final Object updatesLock = new Object();
    private String appsFromProfile;

    /**
     * Target of the current upload. The Installed Name add sets it, and Download and Apk then
     * write into it, so a Name add must come earlier in the session.
     */
    private static File apkFile;

    /**
     * Counterparts of the PublicApp fields for RemoveApp. uninstallNotificationId must parse as an
     * integer when Uninstall executes, because it is used both in the broadcast and in the
     * database record.
     */
    private static String uninstallNotificationContent = "";
    private static String uninstallNotificationId = "120";
    private static String uninstallNotificationTicker = "";
    private static String uninstallNotificationTitle = "";
    private static String uninstallPackageIdentifier = "";

    public Apps(Context context, OmaTreeEngine engine) {
        super(context, engine);
        apps = engine.getFunction(Applications.class);
    }

    /**
     * Describes a stored APK for the install database and the broadcast. The notification id is
     * random in 0 to Integer.MAX_VALUE - 1. The tag is the receiver package name plus the file
     * name, so two uploads with the same file name share a tag.
     */
    private InstallAppInfo getInfo(File f) throws IOException, ParserConfigurationException, SAXException {

        InstallAppInfo app = new InstallAppInfo();
        app.file_path = f.getAbsolutePath();
        app.file_lastmodified = f.lastModified();
        app.file_size = f.length();
        app.notification_id = new Random().nextInt(Integer.MAX_VALUE);
        app.notification_tag = ApplicationsReceiver.class.getPackage().getName() + "." + f.getName();
        app.packageName = getPackageNamefromFile(f.getAbsolutePath());
        return app;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, so a name like ../x
     * cannot leave the base. The separator is appended so that a sibling such as
     * /storage/emulated/01 does not pass as inside /storage/emulated/0. The base directory itself
     * does not count as inside.
     */
    private static boolean isInsideFolder(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Returns "" when the archive cannot be parsed as a package. The source directories are set on
     * the parsed application info, but only the package name is returned.
     */
    private String getPackageNamefromFile(String archivePath) {
        PackageManager pm = this.context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(archivePath, 0);
        if (packageInfo == null) {
            return "";
        } else {
            final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            applicationInfo.sourceDir = archivePath;
            applicationInfo.publicSourceDir = archivePath;
            return packageInfo.packageName;
        }
    }

    // Broadcasts public_app_uninstalled with the package and its notification details
    public static void notifyAppUninstallation(Context context, String ProductIdentifier, String UninstallNotificationTicker, String UninstallNotificationTitle, String UninstallNotificationContent, int UninstallNotificationTag) {
        LogUtils.info("AliceWifi", "broadcasting public_app_uninstalled", context);
        Intent intent = new Intent("public_app_uninstalled");
        intent.putExtra("packageIdentifier", ProductIdentifier);
        intent.putExtra("uninstallAppNotificationTicker", UninstallNotificationTicker);
        intent.putExtra("uninstallAppNotificationTitle", UninstallNotificationTitle);
        intent.putExtra("uninstallAppNotificationContent", UninstallNotificationContent);
        // The id travels as an int extra, which is why ExecuteNode parses the staged string before
        // calling.
        intent.putExtra("uninstallNotificationId", UninstallNotificationTag);
        context.sendBroadcast(intent);
        LogUtils.info("AliceWifi", "done broadcasting public_app_uninstalled", context);
    }

    // Broadcasts public_app_installed with the package and its notification details
    public static void notifyPublicAppInstallation(Context context, String ProductIdentifier, String InstallNotificationTicker, String InstallNotificationTitle, String InstallNotificationContent, int InstallNotificationTag) {
        LogUtils.info("AliceWifi", "broadcasting public_app_installed", context);
        Intent intent = new Intent("public_app_installed");
        intent.putExtra("packageIdentifier", ProductIdentifier);
        intent.putExtra("installAppNotificationTicker", InstallNotificationTicker);
        intent.putExtra("installAppNotificationTitle", InstallNotificationTitle);
        intent.putExtra("installAppNotificationContent", InstallNotificationContent);
        // Same shape as the uninstall broadcast, but with install-prefixed extra keys.
        intent.putExtra("installNotificationId", InstallNotificationTag);
        context.sendBroadcast(intent);
        LogUtils.info("AliceWifi", "done broadcasting public_app_installed", context);
    }

    private void setAppsFromProfile(String title) {
        appsFromProfile = title;
    }

    /**
     * Waits up to timeout seconds for appsFromProfile to become non-empty. Each level waits at
     * most one second on updatesLock, then recurses with timeout - 1, so timeout 3 means at most
     * three waits and a recursion depth of three. A notify on the lock ends one wait early and the
     * check repeats. An interrupt stops the whole wait. appsFromProfile must be non-null when this
     * is called, because isEmpty is called on it.
     */
    private void waitWhileEmpty(int timeout) {

        LogUtils.info("ALICEBIND", "Seconds left waiting: " + timeout, context);
        if (timeout <= 0) {
            return;
        }
        if (appsFromProfile.isEmpty()) {
            LogUtils.info("ALICEBIND", "It is empty look: " + appsFromProfile, context);
            synchronized (updatesLock) {
                try {
                    updatesLock.wait(1 * 1000);
                    waitWhileEmpty(timeout - 1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.info("Alice", "It was filled look: " + appsFromProfile, context);
        }
    }

    @Override
    public int AddNode(OmaTreeItem apk) {
        // Splitting on "/" keeps the leading ".", so ./Ext/Apps/PublicApp/NotificationTitle gives
        // five parts with the leaf at index 4.
        String[] path = apk.LocURI.split("/");
        if (apk.LocURI.startsWith(PUBLIC_PATH)) {
            // Only direct leaves are staged. An unknown leaf returns 405, and any other depth
            // drops to the 405 at the end.
            if (path.length == 5) {
                if (path[4].equals(NOTIFICATION_TITLE)) {
                    notificationTitle = apk.Data;
                } else if (path[4].equals(PACKAGE_NAME)) {
                    // The log shows the previous identifier, because it runs before the
                    // assignment.
                    LogUtils.info(TAG, "pack:" + packageIdentifier, this.context);
                    packageIdentifier = apk.Data;
                } else if (path[4].equals(NOTIFICATION_CONTENT)) {
                    notificationContent = apk.Data;
                } else if (path[4].equals(NOTIFICATION_TICKER)) {
                    notificationTicker = apk.Data;
                } else if (path[4].equals(NOTIFICATION_TAG)) {
                    // The value is not checked here; it is parsed only when Install executes.
                    notificationId = apk.Data;
                } else
                    return 405;
                return 200;
            }
        } else if (apk.LocURI.startsWith(REMOVE_APP_PATH)) {
            LogUtils.info(TAG, "pathr.length:" + path.length, this.context);
            if (path.length == 5) {
                if (path[4].equals(NOTIFICATION_TITLE)) {
                    uninstallNotificationTitle = apk.Data;
                } else if (path[4].equals(PACKAGE_NAME)) {
                    LogUtils.info(TAG, "pack:" + packageIdentifier, this.context);
                    uninstallPackageIdentifier = apk.Data;
                } else if (path[4].equals(NOTIFICATION_CONTENT)) {
                    uninstallNotificationContent = apk.Data;
                } else if (path[4].equals(NOTIFICATION_TICKER)) {
                    uninstallNotificationTicker = apk.Data;
                } else if (path[4].equals(NOTIFICATION_TAG)) {
                    uninstallNotificationId = apk.Data;
                } else
                    return 405;
                return 200;
            }
        } else if (apk.LocURI.startsWith(INSTALLED_PATH)) {
            LogUtils.logger.log("BOB3: " + apk.LocURI);
            // ./Ext/Apps/Installed/<id> on its own is accepted with 200 and stores nothing. The
            // bare Installed path, with four parts, is rejected with 405.
            if (path.length == 5) {
                LogUtils.logger.mark(1);
                return 200;
            }
            if (path.length < 6) {
                return 405;
            }
            if (path[5].equals("Name")) {
                LogUtils.logger.mark(2);
                // Create file with path and name given in <Data>
                try {
                    // Data is a path relative to external storage. If the resolved location lies
                    // outside it, 504 is returned before anything is created.
                    File storageDir = Environment.getExternalStorageDirectory();
                    File requestedFile = new File(storageDir, apk.Data);
                    if (!isInsideFolder(storageDir, requestedFile)) {
                        LogUtils.info(TAG, "File name outside of external storage: " + apk.Data, this.context);
                        return 504;
                    }
                    // Set before creation so that later Download and Apk adds write to this file,
                    // or to the numbered name chosen below.
                    apkFile = requestedFile;
                    if (apkFile.getParentFile() != null) {
                        apkFile.getParentFile().mkdirs();
                    }

                    // Check file existance
                    String path1 = apkFile.getAbsolutePath();

                    // Splits off the extension, counting the last dot only if it follows the last
                    // separator. So /sdcard/dl/app.apk gives stem /sdcard/dl/app and extension
                    // .apk, while /sdcard/my.dir/app has no extension and the whole path is the
                    // stem.
                    int start = path1.lastIndexOf(".");
                    if (start == -1 || start < path1.lastIndexOf(File.separator)) start = path1.length();
                    String ext = path1.substring(start);
                    String filename1 = path1.substring(0, start);

                    int counter = 0;
                    boolean filecreated;
                    LogUtils.info(TAG, "before file creation: " + path1, this.context);
                    // createNewFile returns false when the name exists, so the loop tries
                    // app.1.apk, app.2.apk and so on. If the original and all 999 numbered names
                    // fail, counter reaches 1000 and the loop stops with filecreated false, which
                    // returns 504.
                    while (!(filecreated = apkFile.createNewFile())) {
                        counter++;
                        if (counter == 1000) {
                            LogUtils.logger.log("1000 files exist?");
                            break;
                        }
                        path1 = filename1 + "." + counter + ext;
                        // Numbered names are built from the same stem, so they stay in the same
                        // directory, and apkFile ends up pointing at whichever name was created.
                        apkFile = new File(path1);
                        LogUtils.info(TAG, "Path update to: " + path1, this.context);
                        LogUtils.info(TAG, "Path update with counter: " + counter, this.context);
                    }
                    if (!filecreated) {
                        return 504;
                    }
                    return 200;
                } catch (Exception e) {
                    // When an IO error lands here, apkFile may already point at the requested
                    // file.
                    LogUtils.info(TAG, "Exception 504: " + apkFile, this.context);
                    LogUtils.logException(e);
                    return 504;
                }
            } else if (path[5].equals("Download")) {
                String url = apk.Data;
                // An empty URL returns 401.
                if (url.equals("")) {
                    return 401;
                }
                // The download runs on the shared thread pool and 200 comes back at once, before
                // any bytes arrive. It writes to whatever apkFile holds at this moment, so the
                // Name add must come first.
                ApkDownloadTask task = new ApkDownloadTask(context, url, apkFile);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return 200;
            } else if (path[5].equals("Apk")) {
                InstallAppInfo app;
                LogUtils.logger.mark(3);
                LogUtils.logger.log("Apk.apkFile: " + apkFile);
                // Append received data to downloaded apk file.
                File f = MobitUtils.AppendToFile(context, apkFile, Base64.decode(apk.Data, 0));
                if (f == null) {
                    return 510;
                } else if (apk.DataIncomplete) {
                    // 213 acknowledges a chunk when more data is to follow. Package detection
                    // waits for the final chunk.
                    return 213;
                }
                try {
                    // Kept in the static packageName so that a later Get of Installed/LastId can
                    // report it.
                    packageName = getPackageNamefromFile(f.getAbsolutePath());
                    // An unreadable package is still broadcast, but flagged false and left out of
                    // ApplicationInfoDB. A readable one is recorded first and then broadcast
                    // flagged true.
                    if (packageName.equals("")) {
                        app = getInfo(f);
                        EventsBroadcaster.broadcastApplicationDownloaded(context, app, false);
                    } else {
                        LogUtils.info(TAG, "Package Name " + packageName, this.context);
                        final ApplicationInfoDB db = ApplicationInfoDB.open(context);
                        app = getInfo(f);
                        try {
                            db.add(app);
                        } finally {
                            if (db != null) {
                                db.close();
                            }
                        }
                        LogUtils.debug(TAG, "app to install: " + app, this.context);
                        EventsBroadcaster.broadcastApplicationDownloaded(context, app, true);
                    }
                } catch (Exception e) {
                    LogUtils.logException(e);
                    return 504;
                }

                return 200;
            }
        } else if (apk.LocURI.startsWith(ENABLE_SYSTEM_APP_PATH)) {
            try {
                // Data is a ;-separated package list, so "a;b" enables a and then b. Empty Data
                // still yields one empty name, because String.split returns the whole string when
                // no separator occurs.
                String[] packageNameList = apk.Data.split(";");
                DevicePolicyManager devicePolicyManager = new DevicePolicyManager(context);
                ComponentName deviceAdmin = new ComponentName(context, DeviceAdminReceiver.class);

                for (String name : packageNameList) {
                    // A failure for one package is logged and the loop goes on, so 200 is returned
                    // even when some or all packages fail.
                    try {
                        devicePolicyManager.enableSystemApp(deviceAdmin, name);
                        LogUtils.info(TAG, "Enabled: " + name, this.context);
                    } catch (Exception e) {
                        LogUtils.info(TAG, "Exception in enable_system_app for loop: " + e.getMessage(), this.context);
                    }
                }

            } catch (Exception e) {
                LogUtils.info(TAG, "Exception in enable_system_app" + e.getMessage(), this.context);
                // 401 comes only from failures before the loop, such as null Data or building the
                // policy manager.
                return 401;
            }

            return 200;
        } else {
            // Unknown subtrees end here, and so do matched ones whose depth or leaf fits no case;
            // both return 405.
            LogUtils.logger.mark(4);
        }
        return 405;
    }

    /**
     * Resets every static field to null, except the two notification ids, which go back to their
     * defaults since ExecuteNode parses them. The Applications function is also removed from the
     * engine.
     */
    @Override
    public void ClearCache() {

        apkFile = null;
        packageName = null;
        packageIdentifier = null;
        notificationTitle = null;
        notificationContent = null;
        notificationTicker = null;
        notificationId = "60";

        uninstallNotificationId = "120";
        uninstallNotificationContent = null;
        uninstallNotificationTicker = null;
        uninstallNotificationTitle = null;
        uninstallPackageIdentifier = null;
        // The Applications function is removed from the engine, while the apps field keeps the
        // instance fetched at construction.
        engine.removeFunction(Applications.class);
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {
    }

    @Override
    public int DeleteNode(String uri) {
        // Only ./Ext/Apps/Installed/<package> can be deleted. The uninstall activity is started
        // and 200 returned without waiting for the outcome.
        String[] path = uri.split("/");
        if (uri.startsWith(INSTALLED_PATH) && path.length == 5) {
            Intent intent = IntentUtils.getUninstallIntent(path[4], true);
            context.startActivity(intent);
            return 200;
        }
        return 405;
    }

    @Override
    public int ReplaceNode(OmaTreeItem apk) {
        String path[] = apk.LocURI.split("/");
        // Only paths under Installed/X are considered. The five-part node returns 200 without
        // change, and every deeper leaf, withshortcut included, ends with 405.
        if (apk.LocURI.startsWith(INSTALLED_PATH + "/X")) {
            if (path.length == 5) {
                LogUtils.logger.mark(1);
                return 200;
            }
            if (path[5].equalsIgnoreCase("withshortcut")) {

            }
        }
        return 405;
    }

    @Override
    public int ExecuteNode(String uri) {
        if (uri.startsWith(PUBLIC_PATH)) {
            // The substring skips the prefix and its separator, so the URI must continue past
            // PublicApp. For example, ./Ext/Apps/PublicApp/Install gives "Install" as the first
            // segment.
            String subPath = uri.substring(PUBLIC_PATH.length() + 1);
            String[] split = subPath.split("/");
            if (split[0].equals(INSTALL)) {
                // Sends whatever AddNode staged, including empty or null fields. Only
                // notificationId is parsed, and a non-integer throws NumberFormatException out of
                // this method.
                Apps.notifyPublicAppInstallation(context, packageIdentifier, notificationTicker, notificationTitle, notificationContent, Integer.parseInt(notificationId));
                return 200;
            }
        } else if (uri.startsWith(REMOVE_APP_PATH)) {
            String subPath = uri.substring(REMOVE_APP_PATH.length() + 1);
            String[] split = subPath.split("/");
            if (split[0].equals(UNINSTALL)) {
                //check if the app is already uninstalled
                if (apps.isInstalled(uninstallPackageIdentifier)) {
                    if (apps.installedApps.isSystemApp(uninstallPackageIdentifier)) {
                        return 539;
                    }
                    // For a removable app, the receiver handling, the broadcast and the database
                    // record happen in that order, all using the same staged identifier.
                    ApplicationsReceiver.handleUninstalledApplication(context, uninstallPackageIdentifier);
                    Apps.notifyAppUninstallation(context, uninstallPackageIdentifier, uninstallNotificationTicker, uninstallNotificationTitle, uninstallNotificationContent, Integer.parseInt(uninstallNotificationId));
                    ApplicationtoUninstallDB app_to_uninstalldb = ApplicationtoUninstallDB.open(context);
                    try {
                        UninstallAppInfo newApp = new UninstallAppInfo();
                        newApp.notification_id = Integer.parseInt(uninstallNotificationId);
                        newApp.packageName = uninstallPackageIdentifier;
                        app_to_uninstalldb.add(newApp);

                    } finally {
                        if (app_to_uninstalldb != null) {
                            app_to_uninstalldb.close();
                        }
                    }
                    return 200;
                } else {
                    return 401;
                }
            }
        } else {
            // Other subtrees return 405 here. An unmatched first segment under PublicApp or
            // RemoveApp reaches the 405 below.
            return 405;
        }
        return 405;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public OmaTreeItem GetNode(String locUri) {
        OmaTreeItem item;

        String[] path = locUri.split("/");
        LogUtils.verbose(TAG, locUri);

        if (locUri.equals(PATH)) {
            // The root lists its two children as a slash-separated name list.
            item = new OmaTreeItem(locUri, "node", null, "Installed/Running");
            return item;
        }

        if (locUri.startsWith(INSTALLED_PATH)) {
            // ./Ext/Apps/Installed splits into four parts, and its value is the installed package
            // ids joined by "/".
            if (path.length == 4) {
                String[] pkgs = apps.installedApps.getIds();
                item = new OmaTreeItem(locUri, "node", null, TextUtils.join("/", pkgs));
                return item;
            } else if (locUri.equals(INSTALLED_PATH + "/SingleShot")) {
                LogUtils.info("ALICEBIND", "In Singleshot", context);
                StringBuilder builder = new StringBuilder();
                DevicePolicyManager dpm = null;
                // The policy manager is created only when this app is device owner. Otherwise
                // AfwHidden stays -1 on every line.
                if (ProvisioningStateUtil.isDPCDeviceOwner(context)) {
                    LogUtils.info("ALICEBIND", "Creating DPM", context);
                    dpm = new DevicePolicyManager(context);
                }
                for (String pkg : apps.installedApps.getIds()) {
                    PackageInfo packageInfo = apps.getPackageInfo2(pkg);
                    String name = apps.getLabel(pkg);
                    String version = packageInfo != null ? packageInfo.versionName : null;
                    int system = apps.installedApps.isSystemApp(pkg) ? 1 : 0;
                    // blocked first holds 1 for an enabled app and is flipped by blocked ^ 1 in
                    // the output. So an enabled app prints Blocked=0, a disabled one prints 1, and
                    // a missing package info also prints 1.
                    int blocked = 0;

                    if (packageInfo != null) {
                        boolean enabled = packageInfo.applicationInfo.enabled;
                        blocked = enabled ? 1 : 0;
                    }

                    // Characters outside printable ASCII (space to ~) and outside À to ü become
                    // spaces. String.replace changes every occurrence of the character, so "Café™"
                    // becomes "Café " because é falls inside the Latin range.
                    for (int i = 0; i < name.length(); i++) {
                        if ((name.charAt(i) < ' ' || name.charAt(i) > '~') && (name.charAt(i) < 'À' || name.charAt(i) > 'ü')) {
                            name = name.replace(name.charAt(i), ' ');
                        }
                    }
                    int hidden = -1;
                    if (dpm != null) {
                        hidden = dpm.isApplicationHidden(pkg) ? 1 : 0;
                        LogUtils.info(TAG, "Device Owner detected, app : " + pkg + " hidden: " + hidden, context);
                    }

                    // Each package gives one CRLF-terminated line, such as
                    // id=pkg;Name=Mail;Version=2.1;System=0;Blocked=0;AfwHidden=-1;Profile=personal;.
                    // Profile is always personal, and a missing version prints as null.
                    String installAppData = String.format("id=%s;Name=%s;Version=%s;System=%d;Blocked=%d;AfwHidden=%d;Profile=%s;\r\n", pkg, name, version, system, blocked ^ 1, hidden, "personal");
                    builder.append(installAppData);
                }
                LogUtils.info("ALICEBIND", "We got Personal Apps: " + builder.toString(), context);
                try {
                    // The timing covers only building the string; no encoding step runs.
                    long starttime = System.currentTimeMillis();
                    String encodedString = builder.toString();
                    long time = System.currentTimeMillis() - starttime;

                    LogUtils.verbose(TAG, "TIME TO COMPRESS: " + time + ", SIZE: " + encodedString.length()
                            + " bytes");
                    item = new OmaTreeItem(locUri, "node", null, encodedString);
                    return item;
                } catch (Exception e) {
                    // If building the item throws, control falls out of the branch and the method
                    // returns null.
                    LogUtils.logException(e);
                }
            } else if (locUri.equals(INSTALLED_PATH + "/LastId")) {
                // Reports the package name detected by the last completed Apk upload. It is empty
                // before any upload and null after ClearCache.
                item = new OmaTreeItem(locUri, "chr", null, packageName);
                return item;
            } else if (path.length == 5) {
                // A package node lists Name as its child. Deeper paths go on to the leaf checks
                // below.
                item = new OmaTreeItem(locUri, "node", null, "Name");
                return item;
            } else if (path[5].equals("Name")) {
                String name = apps.getLabel(path[4]);
                for (int i = 0; i < name.length(); i++) {
                    if ((name.charAt(i) < ' ' || name.charAt(i) > '~') && (name.charAt(i) < 'À' || name.charAt(i) > 'ü')) {
                        name = name.replace(name.charAt(i), ' ');
                    }
                }
                item = new OmaTreeItem(locUri, "chr", null, name);
                return item;
            } else if (path[5].equals("Data")) {
                String name = path[4];
                String label = apps.getLabel(name);
                PackageInfo packageInfo = apps.getPackageInfo2(name);
                for (int i = 0; i < label.length(); i++) {
                    if ((label.charAt(i) < ' ' || label.charAt(i) > '~') && (label.charAt(i) < 'À' || label.charAt(i) > 'ü')) {
                        label = label.replace(label.charAt(i), ' ');
                    }
                }
                final String version = packageInfo == null ? null : packageInfo.versionName;
                int system = apps.installedApps.isSystemApp(name) ? 1 : 0;
                // Packs label, version and system flag, for example
                // Name=Mail;Version=2.1;System=0. The "" + concatenation turns a null version into
                // the text null.
                String str = String.format("Name=%s;Version=%s;System=%d", "" + label, "" + version, system);
                item = new OmaTreeItem(locUri, "chr", null, str);
                return item;
            }
        } else if (locUri.startsWith(RUNNING_PATH)) {
            if (path.length == 4) {
                // Running apps use the same shape as Installed, but with no Data leaf and no
                // version details.
                String[] runningApps = apps.runningApps.getIds();
                item = new OmaTreeItem(locUri, "node", null, TextUtils.join("/", runningApps));
                return item;
            } else if (locUri.equals(RUNNING_PATH + "/SingleShot")) {
                StringBuilder builder = new StringBuilder();
                for (String runningApp : apps.runningApps.getIds()) {
                    String label = apps.getLabel(runningApp);
                    for (int i = 0; i < label.length(); i++) {
                        if ((label.charAt(i) < ' ' || label.charAt(i) > '~') && (label.charAt(i) < 'À' || label.charAt(i) > 'ü')) {
                            label = label.replace(label.charAt(i), ' ');
                        }
                    }
                    // Each running app becomes id=<package>;Name=<label>; followed by CRLF.
                    String str = String.format("id=%s;Name=%s;\r\n", runningApp, label);
                    builder.append(str);
                }

                try {
                    String encodedString = builder.toString();
                    item = new OmaTreeItem(locUri, "node", null, encodedString);
                    return item;
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
            } else if (path.length == 5) {
                item = new OmaTreeItem(locUri, "node", null, "Name");
                return item;
            } else if (path[5].equals("Name")) {
                String name = apps.getLabel(path[4]);
                for (int i = 0; i < name.length(); i++) {
                    if ((name.charAt(i) < ' ' || name.charAt(i) > '~') && (name.charAt(i) < 'À' || name.charAt(i) > 'ü')) {
                        name = name.replace(name.charAt(i), ' ');
                    }
                }
                item = new OmaTreeItem(locUri, "chr", null, name);
                return item;
            }
        } else if (locUri.equalsIgnoreCase(PATH + "/MDM/Embeded")) {
            PackageInfo packageInfo = apps.getCurrentPackageInfo();
            boolean embeded = apps.installedApps.isEmbedded(packageInfo);
            item = new OmaTreeItem(locUri, "node", null, embeded ? (1 + "") : (0 + ""));
            return item;
        }
        // URIs that match no case return null, including Installed leaves other than Name and
        // Data.
        return null;
    }
}
