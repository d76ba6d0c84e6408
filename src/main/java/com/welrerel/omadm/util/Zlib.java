package com.welrerel.omadm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * zlib framing of SyncML messages (application/vnd.syncml.dm+xml+zlib).
 */
public class Zlib {

    public static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream zout = new DeflaterOutputStream(out);
        zout.write(data);
        zout.close();
        return out.toByteArray();
    }

    /**
     * Reads the whole compressed stream and returns it as UTF-8 text.
     */
    public static String inflate(InputStream is) throws IOException {
        InflaterInputStream zin = new InflaterInputStream(is);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = zin.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        zin.close();
        return out.toString("UTF-8");
    }
}
