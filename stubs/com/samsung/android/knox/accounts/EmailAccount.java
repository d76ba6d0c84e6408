// Stand-in for the device vendor's SDK (Samsung Knox, com.samsung.android.knox), which can't be
// had: the members the agent calls.
package com.samsung.android.knox.accounts;

/** An IMAP/POP3 account with its incoming and outgoing servers. */
public class EmailAccount extends Account {
    public String emailAddress;
    public String accountParam;
    public String incomingProtocol;
    public String incomingServerAddress;
    public int incomingServerPort;
    public String incomingServerLogin;
    public String incomingServerPassword;
    public boolean incomingServerUseSSL;
    public boolean incomingServerUseTLS;
    public boolean incomingServerAcceptAllCertificates;
    public String outgoingServerAddress;
    public int outgoingServerPort;
    public String outgoingServerPassword;
    public boolean outgoingServerUseSSL;
    public boolean outgoingServerUseTLS;
    public boolean outgoingServerAcceptAllCertificates;

    public EmailAccount(String emailAddress, String senderName, String accountName, int outgoingServerPort,
                        String incomingServerAddress, String incomingServerLogin, String incomingServerPassword,
                        String incomingProtocol, int incomingServerPort, String accountParam, String signature) {
        this.emailAddress = emailAddress;
        this.senderName = senderName;
        this.accountName = accountName;
        this.outgoingServerPort = outgoingServerPort;
        this.incomingServerAddress = incomingServerAddress;
        this.incomingServerLogin = incomingServerLogin;
        this.incomingServerPassword = incomingServerPassword;
        this.incomingProtocol = incomingProtocol;
        this.incomingServerPort = incomingServerPort;
        this.accountParam = accountParam;
        this.signature = signature;
    }
}
