package com.android.easyapi.device.functions;

import com.samsung.android.knox.accounts.Account;

/**
 * The calls EmailAccountController makes available.
 */
public interface EmailApi {

    Account[] getAllAccounts();

    void sendAccountsChanged();

    long addAccount(String senderAddress, String senderName, String accountName, int senderPort, String serverAddress, String serverUserName, String serverPassword, String serverProtocol, int serverPort, String accountParam, String signature);

    long addAccountWithOptions(String senderAddress, String senderName, String accountName, int senderPort, String serverAddress, String serverUserName, String serverPassword, String serverProtocol, int serverPort, String accountParam, String signature, boolean outgoingServerUseSSL, boolean outgoingServerUseTLS, boolean outgoingServerAcceptAllCertificates, boolean incomingServerUseSSL, boolean incomingServerUseTLS, boolean incomingServerAcceptAllCertificates, String deliveryReceiptAddress, boolean allowDeliveryReceipt);

    boolean setAccountName(String signature, long accountId);

    Account getAccountDetails(long accountId);

    long getAccountId(String accountName, String serverAddress, String serverUsername);

    boolean setAsDefaultAccount(long accountId);

    boolean deleteAccount(long accountId);

    boolean setSenderName(String senderName, long accountId);

    boolean setSignature(String signature, long accountId);

    boolean setAlwaysVibrateOnNotification(boolean alwaysVibrateOnEmailNotification, long accountId);

    long setIncomingAddress(String serverAddress, long accountId);

    boolean setIncomingAcceptAllCertificates(boolean acceptAllCertificates, long accountId);

    boolean setIncomingProtocol(String protocol, long accountId);

    boolean setIncomingPort(int portNumber, long accountId);

    boolean setIncomingSsl(boolean inServerSSL, long accountId);

    boolean setIncomingPassword(String serverPassword, long accountId);

    boolean setOutgoingPort(int portNumber, long accountId);

    boolean setOutgoingSsl(boolean outServerSSL, long accountId);

    boolean setOutgoingAcceptAllCertificates(boolean acceptAllCertificates, long accountId);

    long setOutgoingAddress(String serverAddress, long accountId);

    boolean setOutgoingPassword(String serverPassword, long accountId);
}
