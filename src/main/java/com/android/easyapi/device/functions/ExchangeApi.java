package com.android.easyapi.device.functions;

import com.samsung.android.knox.accounts.Account;

/**
 * The calls ExchangeAccountController makes available.
 */
public interface ExchangeApi {

    Account[] getAllAccounts();

    void sendAccountsChanged();

    boolean setSyncSchedules(int mailSyncSchedule, int calenderSyncSchedule, int contactSyncSchedule, long accountId);

    long addAccount(String displayName, String senderAddress, String accountName, String emailAddress, int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature, boolean emailNotificationVibrateAlways, boolean autoDownloadFile, String userName, boolean useSSL, boolean outgoingServerAcceptAllCertificates, boolean acceptAllCertificates, String password, String serverPathPrefix, int peakStartTime, int peakEndTime, int peakDays, int calendarLookBackDays, int periodMail, int periodTasks, int retrivalSize, int periodCalendar, boolean isNotify, int syncContacts, int syncCalendar, byte[] clientAuthCertificate, String certPassword);

    Account getAccountDetails(long accountId);

    long getAccountId(String accountType, String serverName, String serverUsername);

    boolean setAsDefaultAccount(long accountId);

    boolean removeAccount(long accountId);

    boolean setAccountName(String newName, long accountId);

    boolean setSenderName(String newName, long accountId);

    boolean setSignature(String signature, long accountId);

    boolean setAlwaysVibrateOnNotification(boolean alwaysVibrateOnEmailNotification, long accountId);

    boolean setPassword(String password, long accountId);

    boolean setSsl(boolean useSsl, long accountId);

    boolean setAcceptAllCertificates(boolean acceptAllCertificate, long accountId);

    boolean setSyncPeakTimings(int startTimePeakHour, int endTimePeakHour, int syncPeakDays, long accountId);

    long addAccountWithOptions(String displayName, String senderAddress, String accountName, String emailAddress, int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature, boolean emailNotificationVibrateAlways, boolean autoDownloadFile, String userName, boolean useSSL, boolean outgoingServerAcceptAllCertificates, boolean acceptAllCertificates, String password, String serverPathPrefix);

    long addSimpleAccount(String senderAddress, String accountName, String emailAddress, String userName, String password);

    boolean setDataSyncs(boolean syncContacts, boolean syncCalendar, boolean syncTasks, boolean syncNotes, long accountId);

    String getDeviceId();

    void setClientAuthCert(byte[] clientCertificate, String certPassword, long accountId);

    boolean setPastDaysToSync(int dataType, long accountId);
}
