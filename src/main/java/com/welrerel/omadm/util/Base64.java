package com.welrerel.omadm.util;

/**
 * Base64 decoding for server payloads (APKs, certificates, bootstrap messages); flags as in
 * android.util.Base64.
 */
public class Base64 {

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return android.util.Base64.decode(input, flags);
    }
}
