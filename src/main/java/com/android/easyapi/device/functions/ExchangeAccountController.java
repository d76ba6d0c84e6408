/*
 * Manages Exchange ActiveSync accounts through Knox ExchangeAccountPolicy: creating accounts at
 * three levels of detail, looking them up, deleting them, and changing names, credentials, SSL,
 * certificates, sync schedules and peak timings by account id. The add methods fill an
 * ExchangeAccount from five core constructor fields plus assigned public fields, then call
 * addNewAccount. Only the fullest variant follows up with a client certificate. Other methods
 * forward directly to the policy and return its result.
 */
package com.android.easyapi.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

public class ExchangeAccountController implements ExchangeApi {

    /**
     * Fetched once in the constructor from the EnterpriseDeviceManager and shared by all methods.
     */
    private ExchangeAccountPolicy exchangePolicy;

    ExchangeAccountController(EnterpriseDeviceManager edm) {
        this.exchangePolicy = edm.getExchangeAccountPolicy();
    }

    @Override
    public Account[] getAllAccounts() {
        // Returns only EAS accounts from the policy, typed as the generic Account array.
        return this.exchangePolicy.getAllEASAccounts();
    }

    @Override
    public void sendAccountsChanged() {
        this.exchangePolicy.sendAccountsChangedBroadcast();
    }

    @Override
    public boolean setSyncSchedules(int mailSyncSchedule, int calenderSyncSchedule, int contactSyncSchedule, long accountId) {
        // The three schedule values are forwarded as plain ints in mail, calendar, contacts order,
        // with no range check here.
        return this.exchangePolicy.setSyncSchedules(mailSyncSchedule, calenderSyncSchedule, contactSyncSchedule, accountId);
    }

    @Override
    public long addAccount(String displayName, String senderAddress, String accountName, String emailAddress, int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature, boolean emailNotificationVibrateAlways, boolean autoDownloadFile, String userName, boolean useSSL, boolean outgoingServerAcceptAllCertificates, boolean acceptAllCertificates, String password, String serverPathPrefix, int peakStartTime, int peakEndTime, int peakDays, int calendarLookBackDays, int periodMail, int periodTasks, int retrivalSize, int periodCalendar, boolean isNotify, int syncContacts, int syncCalendar, byte[] clientAuthCertificate, String certPassword) {
        // The constructor takes sender address, account name, email address, user name and
        // password. Every other setting is copied onto the object's public fields afterwards.
        ExchangeAccount exchAccount = new ExchangeAccount(senderAddress, accountName, emailAddress, userName, password);
        exchAccount.displayName = displayName;
        exchAccount.syncLookback = syncLookback;
        exchAccount.syncInterval = syncInterval;
        exchAccount.isDefault = isDefault;
        exchAccount.senderName = senderName;
        exchAccount.protocolVersion = protocolVersion;
        exchAccount.signature = signature;
        exchAccount.emailNotificationVibrateAlways = emailNotificationVibrateAlways;
        exchAccount.useSSL = useSSL;
        exchAccount.acceptAllCertificates = acceptAllCertificates;
        exchAccount.serverPathPrefix = serverPathPrefix;
        // Peak timing values go onto the account object here; setSyncPeakTimings changes the same
        // three settings later for an existing id.
        exchAccount.peakStartTime = peakStartTime;
        exchAccount.peakEndTime = peakEndTime;
        exchAccount.peakDays = peakDays;
        exchAccount.retrivalSize = retrivalSize;
        exchAccount.periodCalendar = periodCalendar;
        exchAccount.isNotify = isNotify;
        exchAccount.syncContacts = syncContacts;
        exchAccount.syncCalendar = syncCalendar;
        long accountId = this.exchangePolicy.addNewAccount(exchAccount);
        // The certificate is attached only when the add returned a positive id and a certificate
        // was supplied. For example, an id of 5 with a certificate triggers setClientAuthCert,
        // while an id of 0 or below, or a null certificate, skips it. The returned id is the same
        // whether or not this step runs.
        if (accountId > 0 && clientAuthCertificate != null) {
            this.exchangePolicy.setClientAuthCert(clientAuthCertificate, certPassword, accountId);
        }
        return accountId;
    }

    @Override
    public Account getAccountDetails(long accountId) {
        return this.exchangePolicy.getAccountDetails(accountId);
    }

    @Override
    public long getAccountId(String accountType, String serverName, String serverUsername) {
        // Finds an existing account by type, server name and server user name, returning the
        // policy's id for use in the setters.
        return this.exchangePolicy.getAccountId(accountType, serverName, serverUsername);
    }

    @Override
    public boolean setAsDefaultAccount(long accountId) {
        return this.exchangePolicy.setAsDefaultAccount(accountId);
    }

    @Override
    public boolean removeAccount(long accountId) {
        // Exposed as removeAccount but forwards to the policy's deleteAccount.
        return this.exchangePolicy.deleteAccount(accountId);
    }

    @Override
    public boolean setAccountName(String newName, long accountId) {
        return this.exchangePolicy.setAccountName(newName, accountId);
    }

    @Override
    public boolean setSenderName(String newName, long accountId) {
        return this.exchangePolicy.setSenderName(newName, accountId);
    }

    @Override
    public boolean setSignature(String signature, long accountId) {
        return this.exchangePolicy.setSignature(signature, accountId);
    }

    @Override
    public boolean setAlwaysVibrateOnNotification(boolean alwaysVibrateOnEmailNotification, long accountId) {
        return this.exchangePolicy.setAlwaysVibrateOnEmailNotification(alwaysVibrateOnEmailNotification, accountId);
    }

    @Override
    public boolean setPassword(String password, long accountId) {
        return this.exchangePolicy.setPassword(password, accountId);
    }

    @Override
    public boolean setSsl(boolean useSsl, long accountId) {
        return this.exchangePolicy.setSSL(useSsl, accountId);
    }

    @Override
    public boolean setAcceptAllCertificates(boolean acceptAllCertificate, long accountId) {
        return this.exchangePolicy.setAcceptAllCertificates(acceptAllCertificate, accountId);
    }

    @Override
    public boolean setSyncPeakTimings(int startTimePeakHour, int endTimePeakHour, int syncPeakDays, long accountId) {
        return this.exchangePolicy.setSyncPeakTimings(startTimePeakHour, endTimePeakHour, syncPeakDays, accountId);
    }

    /**
     * Same construction as addAccount, but sets no peak or sync fields.
     */
    @Override
    public long addAccountWithOptions(String displayName, String senderAddress, String accountName, String emailAddress, int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature, boolean emailNotificationVibrateAlways, boolean autoDownloadFile, String userName, boolean useSSL, boolean outgoingServerAcceptAllCertificates, boolean acceptAllCertificates, String password, String serverPathPrefix) {
        ExchangeAccount exchAccount = new ExchangeAccount(senderAddress, accountName, emailAddress, userName, password);
        exchAccount.displayName = displayName;
        exchAccount.syncLookback = syncLookback;
        exchAccount.syncInterval = syncInterval;
        exchAccount.isDefault = isDefault;
        exchAccount.senderName = senderName;
        exchAccount.protocolVersion = protocolVersion;
        exchAccount.signature = signature;
        exchAccount.emailNotificationVibrateAlways = emailNotificationVibrateAlways;
        exchAccount.useSSL = useSSL;
        exchAccount.acceptAllCertificates = acceptAllCertificates;
        exchAccount.serverPathPrefix = serverPathPrefix;
        // Unlike addAccount, no client certificate step follows, and the id from addNewAccount is
        // returned as is.
        return this.exchangePolicy.addNewAccount(exchAccount);
    }

    @Override
    public long addSimpleAccount(String senderAddress, String accountName, String emailAddress, String userName, String password) {
        // Minimal creation: only the five constructor fields are set, and all other account
        // settings keep the ExchangeAccount defaults.
        return this.exchangePolicy.addNewAccount(new ExchangeAccount(senderAddress, accountName, emailAddress, userName, password));
    }

    @Override
    public boolean setDataSyncs(boolean syncContacts, boolean syncCalendar, boolean syncTasks, boolean syncNotes, long accountId) {
        // The four flags select contacts, calendar, tasks and notes syncing and are passed through
        // in that order.
        return this.exchangePolicy.setDataSyncs(syncContacts, syncCalendar, syncTasks, syncNotes, accountId);
    }

    @Override
    public String getDeviceId() {
        // Reads the device id from the policy and takes no account id.
        return this.exchangePolicy.getDeviceId();
    }

    @Override
    public void setClientAuthCert(byte[] clientCertificate, String certPassword, long accountId) {
        // Returns nothing to the caller and, unlike addAccount, performs no id or null check
        // before forwarding.
        this.exchangePolicy.setClientAuthCert(clientCertificate, certPassword, accountId);
    }

    @Override
    public boolean setPastDaysToSync(int dataType, long accountId) {
        return this.exchangePolicy.setPastDaysToSync(dataType, accountId);
    }

}
