package com.sonymobile.enterprise;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import com.sonymobile.enterprise.apninfo.ApnInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertPath;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Sony enterprise SDK's Configuration, which can't be had. E-mail and Exchange
 * accounts go to the AccountManager, VPN configurations and APNs are kept here, and packages are
 * installed and uninstalled through the platform PackageInstaller.
 */
public class Configuration {

    static final String EMAIL_ACCOUNT_TYPE = "com.android.email";
    static final String EAS_ACCOUNT_TYPE = "com.android.exchange";

    private final Context context;
    private final Map<String, String[]> vpnConfigurations = new LinkedHashMap<String, String[]>();
    private final List<ApnInfo> apns = new ArrayList<ApnInfo>();
    private int lastApnId;

    public Configuration(Context context) {
        this.context = context;
    }

    private static void require(Object... values) {
        for (Object value : values) {
            if (value == null) {
                throw new IllegalArgumentException("missing parameter");
            }
        }
    }

    private void addAccount(String name, String type, String password) {
        if (!AccountManager.get(context).addAccountExplicitly(new Account(name, type), password, null)) {
            throw new IllegalArgumentException("account exists: " + name);
        }
    }

    public void addEmailAccount(ComponentName admin, String displayName, String emailAddress, String password,
            String serviceType, String inLogin, String inServer, int inPort, String inSecurity, String outLogin,
            String outServer, int outPort, String outSecurity, boolean trustAllCerts, String sMimeCertificateName) {
        require(admin, emailAddress, password, inServer, outServer);
        addAccount(emailAddress, EMAIL_ACCOUNT_TYPE, password);
    }

    public void removeEmailAccount(ComponentName admin, String emailAddress) {
        require(admin, emailAddress);
        AccountManager am = AccountManager.get(context);
        for (Account account : am.getAccounts()) {
            if (account.name.equals(emailAddress) && (EMAIL_ACCOUNT_TYPE.equals(account.type)
                    || EAS_ACCOUNT_TYPE.equals(account.type))) {
                am.removeAccountExplicitly(account);
            }
        }
    }

    public void addEasAccount(ComponentName admin, String displayName, String emailAddress, String username,
            String password, String domain, String server, int port, String security, boolean trustAllCerts,
            String smimeCertificateAlias, String clientCertificateAlias, boolean syncEmail, boolean syncContacts,
            boolean syncCalendar) {
        require(admin, emailAddress, username, password, server);
        addAccount(emailAddress, EAS_ACCOUNT_TYPE, password);
    }

    public synchronized List<String> getVpnConfigurationNames() {
        return new ArrayList<String>(vpnConfigurations.keySet());
    }

    public synchronized void addVpnConfigurationL2tpIpsecPsk(ComponentName admin, String name, String server,
            String l2tpSecret, String ipsecIdentifier, String ipsecPreSharedKey, String dnsSearchDomains,
            String dnsServers, String forwardingRoutes, String username, String password) {
        require(admin, name, server, ipsecPreSharedKey);
        vpnConfigurations.put(name, new String[] {server, l2tpSecret, ipsecIdentifier, ipsecPreSharedKey,
                dnsSearchDomains, dnsServers, forwardingRoutes, username, password});
    }

    public synchronized void removeVpnConfiguration(ComponentName admin, String name) {
        require(admin, name);
        vpnConfigurations.remove(name);
    }

    public synchronized List<ApnInfo> getApnList() {
        return new ArrayList<ApnInfo>(apns);
    }

    /** @return 0 when added */
    public synchronized int addApn(ComponentName admin, ApnInfo apn) {
        require(admin, apn);
        apn.setId(++lastApnId);
        apns.add(apn);
        return 0;
    }

    public synchronized void removeApn(ComponentName admin, int id) {
        require(admin);
        if (id < 1) {
            throw new IllegalArgumentException("id < 1");
        }
        for (int i = 0; i < apns.size(); i++) {
            if (apns.get(i).getId() == id) {
                apns.remove(i);
                return;
            }
        }
    }

    private IntentSender statusReceiver(String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }

    /**
     * Installs the APK at packageURI (a file: URI) in one PackageInstaller session.
     * @return 0 when the session was committed, -2 for a path that can't be read, -1 otherwise
     */
    public int installPackage(ComponentName admin, boolean onlyCurrentUser, Uri packageURI,
            InstallObserver observer, CertPath certPath) {
        require(admin, packageURI, observer);
        File apk = new File(packageURI.getPath());
        if (!apk.canRead()) {
            return -2;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        String packageName = info != null ? info.packageName : null;
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        try {
            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            InputStream in = new FileInputStream(apk);
            OutputStream out = session.openWrite(apk.getName(), 0, apk.length());
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) >= 0) {
                out.write(buf, 0, r);
            }
            in.close();
            session.fsync(out);
            out.close();
            session.commit(statusReceiver("com.sonymobile.enterprise.INSTALL_STATUS"));
            session.close();
        } catch (IOException e) {
            observer.onPackageInstalled(packageName, -1, e.getMessage());
            return -1;
        }
        observer.onPackageInstalled(packageName, 0, null);
        return 0;
    }

    public int installPackage(ComponentName admin, boolean onlyCurrentUser, Uri packageURI,
            InstallObserver observer) {
        return installPackage(admin, onlyCurrentUser, packageURI, observer, null);
    }

    /** Asks the platform PackageInstaller to uninstall the package. @return 0 when asked */
    public int uninstallPackage(ComponentName admin, boolean onlyCurrentUser, String packageName,
            boolean keepUserData, UninstallObserver observer, CertPath certPath) {
        require(admin, packageName);
        context.getPackageManager().getPackageInstaller()
                .uninstall(packageName, statusReceiver("com.sonymobile.enterprise.UNINSTALL_STATUS"));
        return 0;
    }

    public int uninstallPackage(ComponentName admin, boolean onlyCurrentUser, String packageName,
            boolean keepUserData, UninstallObserver observer) {
        return uninstallPackage(admin, onlyCurrentUser, packageName, keepUserData, observer, null);
    }
}
