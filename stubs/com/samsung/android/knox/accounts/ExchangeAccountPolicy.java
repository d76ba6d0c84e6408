// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls. Each throws SecurityException, as on a device whose Knox
// licence is not activated (the licence stand-in never activates one).
package com.samsung.android.knox.accounts;

/** The device's Exchange accounts. */
public class ExchangeAccountPolicy {

    public long addNewAccount(ExchangeAccount account) {
        throw new SecurityException("Knox licence not activated");
    }

    public Account[] getAllEASAccounts() {
        throw new SecurityException("Knox licence not activated");
    }

    public Account getAccountDetails(long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public long getAccountId(String accountName, String serverAddress, String userName) {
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

    public String getDeviceId() {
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

    public boolean setPassword(String password, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setSSL(boolean ssl, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setAcceptAllCertificates(boolean accept, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setSyncSchedules(int mail, int calendar, int contacts, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setSyncPeakTimings(int startHour, int endHour, int days, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setDataSyncs(boolean contacts, boolean calendar, boolean tasks, boolean notes, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setPastDaysToSync(int days, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public void setClientAuthCert(byte[] certificate, String password, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }
}
