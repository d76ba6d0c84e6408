package com.android.easyapi.utils;

import android.util.Base64;

/** Certificate helpers. */
public class CertificateUtils {

    /** Encoded certificate or key bytes to one line of Base64 text. */
    public static String encodeBase64(byte[] encoded) {
        return Base64.encodeToString(encoded, Base64.NO_WRAP);
    }
}
