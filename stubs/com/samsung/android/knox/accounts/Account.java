// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls.
package com.samsung.android.knox.accounts;

/** What e-mail and Exchange accounts share; id is given when the account is added. */
public class Account {
    public long id = -1;
    public String accountName;
    public String senderName;
    public String signature;
    public boolean isDefault;
    public boolean emailNotificationVibrateAlways;
    public boolean isNotify;
}
