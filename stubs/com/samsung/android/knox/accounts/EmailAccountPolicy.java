// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls, keeping what is set so that a later get returns it.
package com.samsung.android.knox.accounts;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** The device's e-mail accounts by id (from 1 on); a setter on an unknown id does nothing. */
public class EmailAccountPolicy {

    private static final Map<Long, EmailAccount> accounts = new LinkedHashMap<>();
    private static long nextId = 1;

    public long addNewAccount(EmailAccount account) {
        account.id = nextId++;
        accounts.put(account.id, account);
        return account.id;
    }

    public Account[] getAllEmailAccounts() {
        return accounts.values().toArray(new Account[0]);
    }

    public Account getAccountDetails(long accountId) {
        return accounts.get(accountId);
    }

    /** The id of the account with that name, incoming server and login, or -1. */
    public long getAccountId(String accountName, String serverAddress, String serverLogin) {
        for (EmailAccount a : accounts.values()) {
            if (a.accountName.equals(accountName) && a.incomingServerAddress.equals(serverAddress)
                    && a.incomingServerLogin.equals(serverLogin)) {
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
        for (EmailAccount a : accounts.values()) {
            a.isDefault = a.id == accountId;
        }
        return true;
    }

    /** Tells the e-mail app to reload its accounts: this stand-in device has no e-mail app to tell. */
    public void sendAccountsChangedBroadcast() {
    }

    private boolean change(long accountId, Consumer<EmailAccount> change) {
        EmailAccount a = accounts.get(accountId);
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

    public long setInComingServerAddress(String address, long accountId) {
        return change(accountId, a -> a.incomingServerAddress = address) ? accountId : -1;
    }

    public boolean setInComingProtocol(String protocol, long accountId) {
        return change(accountId, a -> a.incomingProtocol = protocol);
    }

    public boolean setInComingServerPort(int port, long accountId) {
        return change(accountId, a -> a.incomingServerPort = port);
    }

    public boolean setInComingServerSSL(boolean ssl, long accountId) {
        return change(accountId, a -> a.incomingServerUseSSL = ssl);
    }

    public boolean setInComingServerAcceptAllCertificates(boolean accept, long accountId) {
        return change(accountId, a -> a.incomingServerAcceptAllCertificates = accept);
    }

    public boolean setInComingServerPassword(String password, long accountId) {
        return change(accountId, a -> a.incomingServerPassword = password);
    }

    public long setOutGoingServerAddress(String address, long accountId) {
        return change(accountId, a -> a.outgoingServerAddress = address) ? accountId : -1;
    }

    public boolean setOutGoingServerPort(int port, long accountId) {
        return change(accountId, a -> a.outgoingServerPort = port);
    }

    public boolean setOutGoingServerSSL(boolean ssl, long accountId) {
        return change(accountId, a -> a.outgoingServerUseSSL = ssl);
    }

    public boolean setOutGoingServerAcceptAllCertificates(boolean accept, long accountId) {
        return change(accountId, a -> a.outgoingServerAcceptAllCertificates = accept);
    }

    public boolean setOutGoingServerPassword(String password, long accountId) {
        return change(accountId, a -> a.outgoingServerPassword = password);
    }
}
