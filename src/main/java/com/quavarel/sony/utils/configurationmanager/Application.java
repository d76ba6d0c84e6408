/*
 * Installs and uninstalls application packages through the Sony enterprise Configuration object,
 * as a ConfigurationSubFeature driven by the inherited attributes map. add() builds a file URI
 * from the fileName attribute under the app's files directory and installs it on a background
 * thread, while remove() uninstalls the package named by idObjectToBeDeleted on the calling
 * thread. Both choose between two installPackage or uninstallPackage overloads via
 * shouldUseAPI_8(). The newer overload also takes a CertPath, which getCert() parses from a
 * bundled certificate asset after makeAssetWorldReadable() copies it into the files directory.
 * When an install reports back, MyInstallObserver logs the result and deletes the .apk files in
 * that directory.
 */
package com.quavarel.sony.utils.configurationmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;

import com.android.easyapi.device.functions.PhoneInfo;
import com.android.easyapi.utils.LogUtils;
import com.sonymobile.enterprise.Configuration;
import com.sonymobile.enterprise.InstallObserver;
import com.sonymobile.enterprise.UninstallObserver;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

public class Application extends ConfigurationSubFeature {

    private String TAG = Application.class.getSimpleName();
    /**
     * Used only to read the SDK version in shouldUseAPI_8().
     */
    private PhoneInfo phoneObject;

    public Application(ComponentName admin, Configuration sonyConfiguration, Context context) {
        super(admin, sonyConfiguration, context);
        phoneObject = new PhoneInfo(context);
    }

    /**
     * Copies the bundled certificate asset into the files directory, reads one X.509 certificate
     * from that copy and wraps it in a one-element CertPath for the newer overloads. A failure
     * while opening or parsing is logged and yields null, which callers pass on to the Sony call
     * unchanged.
     */
    private CertPath getCert() {

        LogUtils.logError(TAG,"getCert()",context);

        CertificateFactory certFactory;

        CertPath certPath = null;

        String apkAssetName = "mdm_silent_install_welrerel.cer";

        ArrayList<X509Certificate> certs;

        // The certificate is read back from its copy on disk rather than from the AssetManager
        // stream, so the copy must be written first.
        String filePath = makeAssetWorldReadable(apkAssetName);

        FileInputStream in = null;

        try {
            certs = new ArrayList<X509Certificate>();
            in = new FileInputStream(filePath);
            certFactory = CertificateFactory.getInstance("X.509");
            certs.add((X509Certificate) certFactory.generateCertificate(in));
            certPath = certFactory.generateCertPath(certs);
            return certPath;

        } catch (Exception e) {
            LogUtils.logError(TAG,"Can't get certificate",context);
            return certPath;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtils.logError(TAG,"Failed to close inputstream",context);
                }
            }
        }
    }

    /**
     * Callback handed to installPackage. add() creates a new one on each call, and it keeps the
     * Context used for logging and for finding the files directory.
     */
    public class MyInstallObserver extends InstallObserver {

        private final String TAG = MyInstallObserver.class.getSimpleName();
        Context context;

        public MyInstallObserver(Context context) {
            this.context = context;
        }

        /**
         * Deletes every file ending in .apk directly under getFilesDir(), not only the package
         * just installed. Other files, such as the copied certificate, are kept, and
         * subdirectories are not searched.
         */
        private void deleteAllApkInContextDirectory() {
            LogUtils.logInfo(TAG,"deleteAllApkInContextDirectory()",context);
            File context_dir = context.getFilesDir();
            File[] files = context_dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String filename = file.getName();
                if (filename.endsWith(".apk")) {
                    LogUtils.logInfo(TAG,"apk to be deleted:" + filename,context);
                    file.delete();
                }
            }
        }

        @Override
        public void onPackageInstalled(String basePackageName, int returnCode,
                                       String msg) {
            // Maps the return code to a log line: 0 is success, -1 and -2 are the two named
            // failures, and any other value is logged as unknown.
            switch (returnCode) {
                case -1:
                    LogUtils.logError(TAG, "install package internal failure!", context);
                    break;
                case -2:
                    LogUtils.logError(TAG, "install package manager failure!", context);
                    break;
                case 0:
                    LogUtils.logInfo(TAG, "Successfully downloaded the app!", context);
                    break;
                default:
                    LogUtils.logInfo(TAG, "Unknown returnCode", context);
                    break;
            }
            if (msg != null) {
                LogUtils.logInfo(TAG, "Extra info:" + msg, context);
            }

            // Runs after every outcome, success or failure, so the downloaded APKs are removed
            // either way.
            deleteAllApkInContextDirectory();
        }
    }

    /**
     * Probes for the Sony InstallObserver class by name, so that isFeatureSupported() can report
     * false when the enterprise library lacks it.
     */
    public static boolean hasInstallObserverClass() {
        try {
            Class.forName("com.sonymobile.enterprise.InstallObserver");
        } catch (java.lang.ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // The returned path is built even when copying the asset failed
    private String makeAssetWorldReadable(String filename) {

        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buf = new byte[8192];
            AssetManager am = context.getAssets();

            is = am.open(filename);
            // Before Android N the copy is opened with MODE_WORLD_READABLE. From N on, that mode
            // throws a SecurityException for apps targeting N or later, so MODE_PRIVATE is used
            // instead.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                os = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
            } else {
                os = context.openFileOutput(filename, Context.MODE_PRIVATE);
            }

            int r;
            // Copies in 8 KB chunks until read returns -1. openFileOutput without MODE_APPEND
            // truncates, so each call overwrites an earlier copy.
            while ((r = is.read(buf)) >= 0) {
                os.write(buf, 0, r);
            }
            os.flush();
        } catch (IOException e) {
            LogUtils.logError(TAG, "Failed to create asset", context);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtils.logError(TAG, "Failed to close inputstream", context);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LogUtils.logError(TAG,"Failed to close outputstream",context);
                }
            }
        }
        return context.getFilesDir().getAbsolutePath() + File.separator + filename;
    }

    /**
     * Returns true when Build.MODEL is one of the listed model strings or when the SDK version is
     * at least M (23). For example, an unlisted model on SDK 22 gets false and so uses the older
     * overloads without a certificate.
     */
    private boolean shouldUseAPI_8(){
        LogUtils.logInfo(TAG, new StringBuilder().append("shouldUseAPI_8?").append(",os sdk is:" + phoneObject.getSdkVersion()).toString(), context);
        ArrayList<String> xperia_phones = new ArrayList<String>(Arrays.asList("E5803", "E5823", "E6603", "E6633",
                                                                        "E6653", "E6683", "E6833", "E6853", "E6883"));
        if(xperia_phones.contains(Build.MODEL) == true){
            return true;
        }else if(phoneObject.getSdkVersion() >= Build.VERSION_CODES.M){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean add() {
        // If the fileName attribute is absent, string concatenation yields a path ending in "null"
        // rather than throwing.
        String path = "file://" + context.getFilesDir() + "/" + attributes.get("fileName");
        final Uri packageURI = Uri.parse(path);

        LogUtils.logError(TAG, "add():package URI is:" + packageURI, context);
        LogUtils.logError(TAG, "system admin directory is:" + context.getFilesDir().toString(), context);

        // Boolean.valueOf gives false for null or for any value other than a case-insensitive
        // "true".
        final boolean onlyCurrentUser = Boolean.valueOf(attributes.get("onlyCurrentUser"));

        // The install runs on a new thread that add() does not wait for, so its outcome is only
        // logged and never returned.
        new Thread() {
            public void run() {
                try {
                    MyInstallObserver mInstallObserver = new MyInstallObserver(context);
                    int result;
                    // The same observer type is used with both overloads. Only the newer overload
                    // receives getCert()'s path, which may be null.
                    if (shouldUseAPI_8() == false) {
                        LogUtils.logInfo(TAG, "add():Sony Enterprise API < 8, we will be using the deprecated call", context);
                        result = sonyConfiguration.installPackage(admin, onlyCurrentUser,packageURI, mInstallObserver);
                    }else {
                        LogUtils.logInfo(TAG, "add():Sony Enterprise API > = 8, we will be using the new api call", context);
                        CertPath mcert = getCert();
                        result = sonyConfiguration.installPackage(admin,onlyCurrentUser, packageURI, mInstallObserver,mcert);
                    }
                    LogUtils.logError(TAG,new StringBuilder().append("installPackage():result=").append(result).toString(),context);
                    // A non-negative result returns early as success. -2, -3 and -1 get specific
                    // messages, and any other negative value gets only the generic failure line
                    // below.
                    if (result >= 0) {
                        LogUtils.logInfo(TAG, "installation succeeded!", context);
                        return;
                    } else if (result == -2) {
                        LogUtils.logError(TAG, "Failed to install package: invalid path", context);
                    } else if (result == -3) {
                        LogUtils.logError(TAG, "Failed to install package: invalid permission", context);
                    } else if (result == -1) {
                        LogUtils.logError(TAG, "Failed to install package: reason unknown", context);
                    }
                } catch (IllegalArgumentException e) {
                    LogUtils.logError(TAG, "Admin/package URI/ observer is null: Failed to install package!!", context);
                    e.printStackTrace();
                } catch (SecurityException e) {
                    LogUtils.logError(TAG, "Admin isn't allowed to install package: Failed to install package!!", context);
                    e.printStackTrace();
                } catch (Exception e){
                    LogUtils.logError(TAG, "EXCEPTION!!!" + e.getMessage(), context);
                    e.printStackTrace();
                }
                LogUtils.logError(TAG, "Failed to install package!", context);
            }
        }.start();
        // Returns true as soon as the thread has started, whatever the install result turns out to
        // be.
        return true;
    }

    @Override
    public String get(String information, String format) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getInstalledList() {
        // Applications produce no listing, so callers get null.
        return null;
    }

    @Override
    public boolean isFeatureSupported() {
        // Requires both the inherited support check and a loadable InstallObserver class.
        return ((super.isFeatureSupported()) && (hasInstallObserverClass()));
    }

    @Override
    public boolean remove() {

        try {
            // idObjectToBeDeleted holds the package name. Without it, nothing is uninstalled and
            // false is returned.
            String packageName = attributes.get("idObjectToBeDeleted");
            if (packageName == null) {
                LogUtils.logError(TAG, "Failed to remove application: packageName is not provided", context);
                return false;
            }

            // Both flags default to false when absent. A present value counts only if it is a
            // case-insensitive "true".
            boolean onlyCurrentUser = attributes.get("onlyCurrentUser") != null ?
                    Boolean.valueOf(attributes.get("onlyCurrentUser")) : false;
            boolean keepUserData = attributes.get("keepUserData") != null ?
                    Boolean.valueOf(attributes.get("keepUserData")) : false;

            UninstallObserver uninstallObserver = new UninstallObserver();
            int result;

            LogUtils.logInfo(TAG, "onlyCurrentUser:" + onlyCurrentUser + ",packageName:" + packageName
                    + ", keepUserData:" + keepUserData,context);

            if (shouldUseAPI_8() == false){

                LogUtils.logInfo(TAG, "remove():Sony Enterprise API < 8, we will be using the deprecated call", context);
                result = sonyConfiguration.uninstallPackage(admin, onlyCurrentUser, packageName,
                                                             keepUserData, uninstallObserver);
            }else{

                LogUtils.logInfo(TAG, "remove():Sony Enterprise API > = 8, we will be using the new api call", context);
                CertPath mcert = getCert();
                result = sonyConfiguration.uninstallPackage(admin, onlyCurrentUser, packageName,
                                                     keepUserData, uninstallObserver, mcert);
            }

            LogUtils.logInfo(TAG, "Result value is:" + result,context);

            // Unlike add(), the uninstall runs on the calling thread and its code decides the
            // return value. A non-negative code returns true, -1 returns false with its own
            // message, and any other negative value falls through to the generic failure below.
            if (result >= 0) {

                LogUtils.logInfo(TAG, "Successful uninstallation of app!!" ,context);
                return true;
            } else{
                if(result == -1){

                    LogUtils.logError(TAG, "Failed to remove package: reason unknown", context);
                    return false;
                }
            }

        } catch (IllegalArgumentException e) {
            LogUtils.logError(TAG, "Admin/packageName is null: Failed to remove package!!", context);
            e.printStackTrace();
        } catch (SecurityException e) {
            LogUtils.logError(TAG, "Admin isn't allowed to install package: Failed to remove package!!", context);
            e.printStackTrace();
        }
        // Reached for negative codes other than -1 and after a caught IllegalArgumentException or
        // SecurityException. Other exceptions propagate to the caller.
        LogUtils.logError(TAG, "Failed to remove package!", context);
        return false;
    }

    @Override
    public void setFeature() {

        // Sets the EnterpriseSupport feature this sub-feature stands for.
        this.feature = EnterpriseSupport.Feature.INSTALL_UNINSTALL_APPLICATION;
    }

}
