/*
 * Manages email accounts through Knox EmailAccountPolicy: listing accounts, creating them from
 * individual fields, looking up an account id, and changing sender, signature, notification and
 * incoming or outgoing server settings for a given id. Creation methods build an EmailAccount and
 * pass it to addNewAccount, returning the long it produces. Later edits are keyed by that id or by
 * one found with getAccountId. Every result is the policy's own return value, passed back without
 * checks.
 */
package com.android.easyapi.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;

public class EmailAccountController implements EmailApi {

    /**
     * Obtained once from the EnterpriseDeviceManager in the constructor and used by every method.
     */
    private EmailAccountPolicy emailPolicy;

    EmailAccountController(EnterpriseDeviceManager edm) {
        this.emailPolicy = edm.getEmailAccountPolicy();
    }

    @Override
    public Account[] getAllAccounts() {
        return this.emailPolicy.getAllEmailAccounts();
    }

    @Override
    public void sendAccountsChanged() {
        // Calls only the policy's broadcast and makes no account change of its own.
        this.emailPolicy.sendAccountsChangedBroadcast();
    }

    @Override
    public long addAccount(String senderAddress, String senderName, String accountName, int senderPort, String serverAddress, String serverUserName, String serverPassword, String serverProtocol, int serverPort, String accountParam, String signature) {
        // Passes the eleven fields straight to the EmailAccount constructor in the same order, so
        // swapping same-typed arguments, such as the two ports or the sender and server strings,
        // quietly produces a different account.
        return this.emailPolicy.addNewAccount(new EmailAccount(senderAddress, senderName, accountName, senderPort, serverAddress, serverUserName, serverPassword, serverProtocol, serverPort, accountParam, signature));
    }

    @Override
    public long addAccountWithOptions(String senderAddress, String senderName, String accountName, int senderPort, String serverAddress, String serverUserName, String serverPassword, String serverProtocol, int serverPort, String accountParam, String signature, boolean outgoingServerUseSSL, boolean outgoingServerUseTLS, boolean outgoingServerAcceptAllCertificates, boolean incomingServerUseSSL, boolean incomingServerUseTLS, boolean incomingServerAcceptAllCertificates, String deliveryReceiptAddress, boolean allowDeliveryReceipt) {
        // Starts from the same eleven-field account as addAccount, then sets the SSL, TLS and
        // accept-all-certificate flags separately for the outgoing and incoming servers before
        // adding it.
        EmailAccount account = new EmailAccount(senderAddress, senderName, accountName, senderPort, serverAddress, serverUserName, serverPassword, serverProtocol, serverPort, accountParam, signature);
        account.outgoingServerUseSSL = outgoingServerUseSSL;
        account.outgoingServerUseTLS = outgoingServerUseTLS;
        account.outgoingServerAcceptAllCertificates = outgoingServerAcceptAllCertificates;
        account.incomingServerUseSSL = incomingServerUseSSL;
        account.incomingServerUseTLS = incomingServerUseTLS;
        account.incomingServerAcceptAllCertificates = incomingServerAcceptAllCertificates;
        account.signature = deliveryReceiptAddress;
        account.isNotify = allowDeliveryReceipt;
        return this.emailPolicy.addNewAccount(account);
    }

    @Override
    public boolean setAccountName(String signature, long accountId) {
        return this.emailPolicy.setAccountName(signature, accountId);
    }

    @Override
    public Account getAccountDetails(long accountId) {
        // Returns the generic Account type as the policy gives it, not an EmailAccount.
        return this.emailPolicy.getAccountDetails(accountId);
    }

    @Override
    public long getAccountId(String accountName, String serverAddress, String serverUsername) {
        // Looks up an existing account by name, server address and user name and returns the
        // policy's id, which the setters below take as accountId.
        return this.emailPolicy.getAccountId(accountName, serverAddress, serverUsername);
    }

    @Override
    public boolean setAsDefaultAccount(long accountId) {
        return this.emailPolicy.setAsDefaultAccount(accountId);
    }

    @Override
    public boolean deleteAccount(long accountId) {
        return this.emailPolicy.deleteAccount(accountId);
    }

    @Override
    public boolean setSenderName(String senderName, long accountId) {
        return this.emailPolicy.setSenderName(senderName, accountId);
    }

    @Override
    public boolean setSignature(String signature, long accountId) {
        return this.emailPolicy.setSignature(signature, accountId);
    }

    @Override
    public boolean setAlwaysVibrateOnNotification(boolean alwaysVibrateOnEmailNotification, long accountId) {
        return this.emailPolicy.setAlwaysVibrateOnEmailNotification(alwaysVibrateOnEmailNotification, accountId);
    }

    @Override
    public long setIncomingAddress(String serverAddress, long accountId) {
        // Unlike most setters here, the two server-address setters return the policy's long value
        // rather than a boolean.
        return this.emailPolicy.setInComingServerAddress(serverAddress, accountId);
    }

    @Override
    public boolean setIncomingAcceptAllCertificates(boolean acceptAllCertificates, long accountId) {
        return this.emailPolicy.setInComingServerAcceptAllCertificates(acceptAllCertificates, accountId);
    }

    @Override
    public boolean setIncomingProtocol(String protocol, long accountId) {
        return this.emailPolicy.setInComingProtocol(protocol, accountId);
    }

    @Override
    public boolean setIncomingPort(int portNumber, long accountId) {
        // Port and SSL are changed by separate calls, and each one touches only its own setting
        // for the given account id.
        return this.emailPolicy.setInComingServerPort(portNumber, accountId);
    }

    @Override
    public boolean setIncomingSsl(boolean inServerSSL, long accountId) {
        return this.emailPolicy.setInComingServerSSL(inServerSSL, accountId);
    }

    @Override
    public boolean setIncomingPassword(String serverPassword, long accountId) {
        return this.emailPolicy.setInComingServerPassword(serverPassword, accountId);
    }

    @Override
    public boolean setOutgoingPort(int portNumber, long accountId) {
        return this.emailPolicy.setOutGoingServerPort(portNumber, accountId);
    }

    @Override
    public boolean setOutgoingSsl(boolean outServerSSL, long accountId) {
        return this.emailPolicy.setOutGoingServerSSL(outServerSSL, accountId);
    }

    @Override
    public boolean setOutgoingAcceptAllCertificates(boolean acceptAllCertificates, long accountId) {
        return this.emailPolicy.setOutGoingServerAcceptAllCertificates(acceptAllCertificates, accountId);
    }

    @Override
    public long setOutgoingAddress(String serverAddress, long accountId) {
        return this.emailPolicy.setOutGoingServerAddress(serverAddress, accountId);
    }

    @Override
    public boolean setOutgoingPassword(String serverPassword, long accountId) {
        return this.emailPolicy.setOutGoingServerPassword(serverPassword, accountId);
    }

}
