package com.android.easyapi.utils;

import android.util.Base64;

/** Byte helpers. */
public class ByteUtils {

    /** Base64 text, as {@link CertificateUtils#encodeBase64} writes it, back to bytes. */
    public static byte[] toBytes(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
