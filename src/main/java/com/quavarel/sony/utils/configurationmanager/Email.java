/*
 * Adds and removes email accounts through the Sony enterprise Configuration, and lists the
 * device's accounts through AccountManager. add() checks feature support and the required
 * attributes, and normalizes the service type and security strings in the attributes map. It then
 * makes the Sony call on a worker thread and blocks on join until that call finishes. remove()
 * follows the same pattern, using idObjectToBeDeleted as the account to remove. Each worker
 * reports its outcome through a SharedVariableinRunnable flag that the caller reads after join.
 */
package com.quavarel.sony.utils.configurationmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.android.easyapi.utils.LogUtils;
import com.sonymobile.enterprise.Configuration;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.util.ArrayList;
import java.util.Map;

public class Email extends ConfigurationSubFeature {

    private String TAG = Email.class.getSimpleName();

    public Email(ComponentName admin, Configuration sonyConfiguration, Context context) {
        super(admin, sonyConfiguration, context);
    }

    @Override
    public boolean add() {

        LogUtils.logInfo(TAG, "addAccount() started...",context);
        // Returns false before touching the attributes when the inherited support check fails.
        if (isFeatureSupported() == false) {

            LogUtils.logError(TAG,"adding an email account is not supported", context);
            return false;
        }

        // Only inPort, outPort and serviceType are checked here; other missing attributes reach
        // the Sony call as null.
        if ((attributes.get("inPort") == null) || (attributes.get("outPort") == null)
                || (attributes.get("serviceType") == null)) {

            LogUtils.logError(TAG, "inPort/outPort/serviceType is null!!", context);
            return false;
        }

        String serviceType = attributes.get("serviceType");
        // The match ignores case: "IMAP" becomes "imap", and any other value, such as "pop",
        // becomes "pop3". The security fields work the same way: "ssl" in any case becomes "SSL",
        // any other present value becomes "TLS", and a missing one stays null.
        attributes.put("serviceType", serviceType.equalsIgnoreCase("imap") ? "imap" : "pop3");
        String inSecurity = attributes.get("inSecurity");
        if (inSecurity != null){
            attributes.put("inSecurity",inSecurity.equalsIgnoreCase("ssl") ? "SSL" : "TLS");
        }
        String outSecurity = attributes.get("outSecurity");
        if (outSecurity != null){
            attributes.put("outSecurity",outSecurity.equalsIgnoreCase("ssl") ? "SSL" : "TLS");
        }
        printAttributes();
        // the thread reads this add's attributes, which clearAttributes() then leaves alone
        final Map<String, String> attributes = this.attributes;

        SharedVariableinRunnable r = new SharedVariableinRunnable() {

            public void run() {
                try {
                    // Integer.parseInt throws NumberFormatException for a non-numeric port, which
                    // is an IllegalArgumentException and so lands in the first catch.
                    // trustAllCerts is passed as false.
                    sonyConfiguration.addEmailAccount(admin, attributes.get("displayName"),
                            attributes.get("emailAddress"), attributes.get("password"),
                            attributes.get("serviceType"), attributes.get("inLogin"), attributes.get("inServer"),
                            Integer.parseInt(attributes.get("inPort")),
                            attributes.get("inSecurity"), attributes.get("outLogin"),
                            attributes.get("outServer"), Integer.parseInt(attributes.get("outPort")),
                            attributes.get("outSecurity"), false,
                            attributes.get("sMimeCertificateName"));
                    LogUtils.logError(TAG, "seems account has been added!!", context);
                    didSucceed = true;

                } catch (IllegalArgumentException e) {
                    LogUtils.logError(TAG, "Mandatory parameters are wrong and/or missing: Failed to add email account!!", context);
                    e.printStackTrace();
                } catch (SecurityException e){
                    LogUtils.logError(TAG, "Admin isn't allowed to add email account or Enterprise serve has been deactivated: Failed to add email account!!", context);
                    e.printStackTrace();
                } catch (Exception e) {
                    LogUtils.logError(TAG, "Exception!!", context);
                    e.printStackTrace();
                }
            }
        };
        // Starting a thread and joining it at once keeps add() synchronous. An interrupt while
        // waiting restores the thread's interrupt flag and returns false, even if the worker later
        // succeeds.
        Thread added = new Thread(r);
        added.start();
        try {
            added.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        // The flag written by the worker is visible here because Thread.join establishes a
        // happens-before edge with the worker's completion.
        return r.didSucceed();
    }

    @Override
    public String get(String information, String format) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getInstalledList() {

        AccountManager am = AccountManager.get(context);
        Account[] accs = am.getAccounts();
        // With no accounts, an empty string is returned. Otherwise each account becomes name:type,
        // with a null type shown as unknown, and the entries are joined with "/", e.g.
        // "a:t1/b:unknown".
        if (accs.length < 1) {
            return "";
        }
        ArrayList<String> sList = new ArrayList<String>();
        for (int i = 0; i < accs.length; i++) {
            LogUtils.logInfo(TAG, "Account type is:" + accs[i].type, context);
            sList.add(accs[i].name + ":" + (accs[i].type == null ? "unknown" : accs[i].type));
        }

        return TextUtils.join("/", sList);
    }

    @Override
    public boolean remove() {

        LogUtils.logInfo(TAG, "removeAccount() started...",context);
        if (isFeatureSupported() == false) {

            LogUtils.logError(TAG,"removing an email account is not supported",context);
            return false;
        }

        printAttributes();
        // Unlike add(), there is no check for required attributes; a missing idObjectToBeDeleted
        // reaches removeEmailAccount as null.
        LogUtils.logError(TAG, "account to be removed is:" + attributes.get("idObjectToBeDeleted"),context);
        SharedVariableinRunnable r = new SharedVariableinRunnable() {

            public void run() {
                try {
                    // The worker reads this.attributes directly, and the join below keeps that
                    // read inside this call.
                    sonyConfiguration.removeEmailAccount(admin,attributes.get("idObjectToBeDeleted"));
                    LogUtils.logError(TAG, "seems account has been added!!", context);
                    didSucceed = true;

                } catch (IllegalArgumentException e) {
                    LogUtils.logError(TAG, "Admin is null / missing email address: Failed to remove email account!!", context);
                    e.printStackTrace();
                } catch (SecurityException e){
                    LogUtils.logError(TAG, "Admin isn't allowed to remove email account or Enterprise service has been deactivated: Failed to remove email account!!", context);
                    e.printStackTrace();
                } catch (Exception e) {
                    LogUtils.logError(TAG, "Failed to remove email account!!", context);
                    e.printStackTrace();
                }
            }
        };
        Thread removed = new Thread(r);
        removed.start();
        try {
            removed.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return r.didSucceed();
    }

    @Override
    public void setFeature() {
        this.feature = EnterpriseSupport.Feature.ADD_REMOVE_EMAIL_ACCOUNT;
    }

    // Runnable whose subclasses report success through a shared flag
    private class SharedVariableinRunnable implements Runnable {
        /**
         * Written by the worker thread and read by the caller only after join.
         */
        boolean didSucceed = false;
        @Override
        public void run(){};
        public boolean didSucceed() {
            return didSucceed;
        }
    }
}
