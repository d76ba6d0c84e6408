package com.sonymobile.enterprise;

/**
 * Stand-in for the Sony enterprise SDK's packet filter rule, which can't be had: traffic of a
 * package (empty for all) to an address.
 */
public class PacketFilterRule {

    private final String packageName;
    private final String address;

    public PacketFilterRule(String packageName, String address) {
        this.packageName = packageName;
        this.address = address;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAddress() {
        return address;
    }
}
