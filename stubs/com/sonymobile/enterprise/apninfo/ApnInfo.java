package com.sonymobile.enterprise.apninfo;

/**
 * Stand-in for the Sony enterprise SDK's APN description, which can't be had.
 */
public class ApnInfo {

    private String apn;
    private String authType;
    private String mmsc;
    private String mnc;
    private String mcc;
    private String mmsport;
    private String mmsproxy;
    private String name;
    private String password;
    private String port;
    private String protocol;
    private String proxy;
    private String server;
    private String type;
    private String user;
    private String numeric;
    private String mvnoType;
    private String mvnoMatchData;
    private int carrierEnabled = 1;
    private int id;

    public String getApn() {
        return apn;
    }

    public String getAuthType() {
        return authType;
    }

    public String getMmsc() {
        return mmsc;
    }

    public String getMnc() {
        return mnc;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMmsport() {
        return mmsport;
    }

    public String getMmsproxy() {
        return mmsproxy;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getProxy() {
        return proxy;
    }

    public String getServer() {
        return server;
    }

    public String getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setMmsc(String mmsc) {
        this.mmsc = mmsc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMmsport(String mmsport) {
        this.mmsport = mmsport;
    }

    public void setMmsproxy(String mmsproxy) {
        this.mmsproxy = mmsproxy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setNumeric(String numeric) {
        this.numeric = numeric;
    }

    public void setMvnoType(String mvnoType) {
        this.mvnoType = mvnoType;
    }

    public void setMvnoMatchData(String mvnoMatchData) {
        this.mvnoMatchData = mvnoMatchData;
    }

    public int getCarrierEnabled() {
        return carrierEnabled;
    }

    public void setCarrierEnabled(int carrierEnabled) {
        this.carrierEnabled = carrierEnabled;
    }

    public int getId() {
        return id;
    }

    /** Set by Configuration.addApn. */
    public void setId(int id) {
        this.id = id;
    }
}
