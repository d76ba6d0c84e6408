// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls.
package com.samsung.android.knox.accounts;

/** An Exchange ActiveSync account. */
public class ExchangeAccount extends Account {
    public String serverAddress;
    public String emailAddress;
    public String userName;
    public String password;
    public String displayName;
    public String protocolVersion;
    public String serverPathPrefix;
    public int syncLookback;
    public int syncInterval;
    public int peakStartTime;
    public int peakEndTime;
    public int peakDays;
    public int retrivalSize;
    public int periodCalendar;
    public int syncContacts;
    public int syncCalendar;
    public int syncTasks;
    public int syncNotes;
    public int mailSyncSchedule;
    public int calendarSyncSchedule;
    public int contactsSyncSchedule;
    public int pastDaysToSync;
    public boolean useSSL;
    public boolean acceptAllCertificates;
    public byte[] clientAuthCertificate;
    public String clientAuthCertificatePassword;

    public ExchangeAccount(String serverAddress, String accountName, String emailAddress, String userName,
                           String password) {
        this.serverAddress = serverAddress;
        this.accountName = accountName;
        this.emailAddress = emailAddress;
        this.userName = userName;
        this.password = password;
    }
}
