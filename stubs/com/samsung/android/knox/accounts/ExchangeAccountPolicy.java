// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is set so that a later get returns it.
package com.samsung.android.knox.accounts;

import android.content.Context;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** The device's Exchange accounts by id (from 1 on); a setter on an unknown id does nothing. */
public class ExchangeAccountPolicy {

    private static final Map<Long, ExchangeAccount> accounts = new LinkedHashMap<>();
    private static long nextId = 1;

    private final Context context;

    public ExchangeAccountPolicy(Context context) {
        this.context = context;
    }

    public long addNewAccount(ExchangeAccount account) {
        account.id = nextId++;
        accounts.put(account.id, account);
        return account.id;
    }

    public Account[] getAllEASAccounts() {
        return accounts.values().toArray(new Account[0]);
    }

    public Account getAccountDetails(long accountId) {
        return accounts.get(accountId);
    }

    /** The id of the account with that name, server and user, or -1. */
    public long getAccountId(String accountName, String serverAddress, String userName) {
        for (ExchangeAccount a : accounts.values()) {
            if (a.accountName.equals(accountName) && a.serverAddress.equals(serverAddress)
                    && a.userName.equals(userName)) {
                return a.id;
            }
        }
        return -1;
    }

    public boolean deleteAccount(long accountId) {
        return accounts.remove(accountId) != null;
    }

    public boolean setAsDefaultAccount(long accountId) {
        if (!accounts.containsKey(accountId)) {
            return false;
        }
        for (ExchangeAccount a : accounts.values()) {
            a.isDefault = a.id == accountId;
        }
        return true;
    }

    /** Tells the e-mail app to reload its accounts: this stand-in device has no e-mail app to tell. */
    public void sendAccountsChangedBroadcast() {
    }

    /** The device id the Exchange server knows this device by. */
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private boolean change(long accountId, Consumer<ExchangeAccount> change) {
        ExchangeAccount a = accounts.get(accountId);
        if (a == null) {
            return false;
        }
        change.accept(a);
        return true;
    }

    public boolean setAccountName(String accountName, long accountId) {
        return change(accountId, a -> a.accountName = accountName);
    }

    public boolean setSenderName(String senderName, long accountId) {
        return change(accountId, a -> a.senderName = senderName);
    }

    public boolean setSignature(String signature, long accountId) {
        return change(accountId, a -> a.signature = signature);
    }

    public boolean setAlwaysVibrateOnEmailNotification(boolean vibrate, long accountId) {
        return change(accountId, a -> a.emailNotificationVibrateAlways = vibrate);
    }

    public boolean setPassword(String password, long accountId) {
        return change(accountId, a -> a.password = password);
    }

    public boolean setSSL(boolean ssl, long accountId) {
        return change(accountId, a -> a.useSSL = ssl);
    }

    public boolean setAcceptAllCertificates(boolean accept, long accountId) {
        return change(accountId, a -> a.acceptAllCertificates = accept);
    }

    public boolean setSyncSchedules(int mail, int calendar, int contacts, long accountId) {
        return change(accountId, a -> {
            a.mailSyncSchedule = mail;
            a.calendarSyncSchedule = calendar;
            a.contactsSyncSchedule = contacts;
        });
    }

    public boolean setSyncPeakTimings(int startHour, int endHour, int days, long accountId) {
        return change(accountId, a -> {
            a.peakStartTime = startHour;
            a.peakEndTime = endHour;
            a.peakDays = days;
        });
    }

    public boolean setDataSyncs(boolean contacts, boolean calendar, boolean tasks, boolean notes, long accountId) {
        return change(accountId, a -> {
            a.syncContacts = contacts ? 1 : 0;
            a.syncCalendar = calendar ? 1 : 0;
            a.syncTasks = tasks ? 1 : 0;
            a.syncNotes = notes ? 1 : 0;
        });
    }

    public boolean setPastDaysToSync(int days, long accountId) {
        return change(accountId, a -> a.pastDaysToSync = days);
    }

    public void setClientAuthCert(byte[] certificate, String password, long accountId) {
        change(accountId, a -> {
            a.clientAuthCertificate = certificate;
            a.clientAuthCertificatePassword = password;
        });
    }
}
