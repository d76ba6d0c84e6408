// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.accounts;

/** The device's e-mail accounts. */
public class EmailAccountPolicy {

    public long addNewAccount(EmailAccount account) {
        throw new SecurityException("Knox licence not activated");
    }

    public Account[] getAllEmailAccounts() {
        throw new SecurityException("Knox licence not activated");
    }

    public Account getAccountDetails(long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public long getAccountId(String accountName, String serverAddress, String serverLogin) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean deleteAccount(long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setAsDefaultAccount(long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public void sendAccountsChangedBroadcast() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setAccountName(String accountName, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setSenderName(String senderName, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setSignature(String signature, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setAlwaysVibrateOnEmailNotification(boolean vibrate, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public long setInComingServerAddress(String address, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setInComingProtocol(String protocol, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setInComingServerPort(int port, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setInComingServerSSL(boolean ssl, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setInComingServerAcceptAllCertificates(boolean accept, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setInComingServerPassword(String password, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public long setOutGoingServerAddress(String address, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setOutGoingServerPort(int port, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setOutGoingServerSSL(boolean ssl, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setOutGoingServerAcceptAllCertificates(boolean accept, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setOutGoingServerPassword(String password, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }
}
