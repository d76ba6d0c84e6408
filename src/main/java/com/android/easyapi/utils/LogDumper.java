package com.android.easyapi.utils;

import java.io.File;
import java.io.IOException;

/** Writes the app's log buffer to a file. */
public class LogDumper {

    /** Dumps the current logcat buffer into the file. */
    public static void dump(File file) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("logcat", "-d", "-v", "time", "-f", file.getPath())
                .redirectErrorStream(true).start();
        try {
            process.waitFor();
        } finally {
            process.destroy();
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();
        }
    }
}
