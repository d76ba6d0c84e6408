package com.android.easyapi.device.utils;

/**
 * Reads the hex addresses and ports of /proc/net/tcp and /proc/net/udp.
 */
public class NetAddressUtils {

    /**
     * An IPv4 address as /proc/net writes it, 8 hex digits in little-endian order
     * ("0100007F" is 127.0.0.1), to dotted form.
     */
    public static String parseAddress(String hex) {
        long value = Long.parseLong(hex, 16);
        return (value & 0xff) + "." + ((value >> 8) & 0xff) + "." + ((value >> 16) & 0xff) + "." + ((value >> 24) & 0xff);
    }

    /** A port as /proc/net writes it, 4 hex digits ("0050" is 80). */
    public static int parsePort(String hex) {
        return Integer.parseInt(hex, 16);
    }
}
