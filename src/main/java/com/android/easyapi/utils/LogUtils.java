package com.android.easyapi.utils;

import android.util.Log;

/**
 * Static logging front for the whole agent. The last argument of the three-argument forms is the
 * caller's context (it may be null); when it is a Throwable its stack trace is logged too.
 */
public final class LogUtils {

    private static final String TAG = "EasyApi";

    public static final Logger logger = new Logger();

    private LogUtils() {}

    private static int write(int priority, String tag, String msg, Object extra) {
        String text = String.valueOf(msg);
        if (extra instanceof Throwable) {
            text += '\n' + Log.getStackTraceString((Throwable) extra);
        }
        return Log.println(priority, tag == null ? TAG : tag, text);
    }

    public static void a(String msg) { write(Log.ASSERT, TAG, msg, null); }
    public static void log(String msg) { write(Log.DEBUG, TAG, msg, null); }
    public static void debug(String msg) { write(Log.DEBUG, TAG, msg, null); }
    public static void print(String msg) { write(Log.INFO, TAG, msg, null); }
    public static void logInfo(String msg) { write(Log.INFO, TAG, msg, null); }

    public static void exception(Throwable t) { write(Log.ERROR, TAG, "exception", t); }
    public static void logException(Throwable t) { write(Log.ERROR, TAG, "exception", t); }
    public static void logError(Throwable t) { write(Log.ERROR, TAG, "error", t); }

    public static void e(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
    public static void i(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void log(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void print(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void info(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void warn(String tag, String msg) { write(Log.WARN, tag, msg, null); }
    public static void trace(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }
    public static void verbose(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }
    public static void logInfo(String tag, String msg) { write(Log.INFO, tag, msg, null); }
    public static void logDebug(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }
    public static void logError(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
    public static void logWarning(String tag, String msg) { write(Log.WARN, tag, msg, null); }

    public static void error(String tag, String msg) { write(Log.ERROR, tag, msg, null); }
    public static void error(String tag, String msg, Object extra) { write(Log.ERROR, tag, msg, extra); }
    public static void d(String tag, String msg, Object context) { write(Log.DEBUG, tag, msg, context); }
    public static void f(String tag, String msg, Object context) { write(Log.INFO, tag, msg, context); }
    public static void log(String tag, String msg, Object context) { write(Log.DEBUG, tag, msg, context); }
    public static void info(String tag, String msg, Object context) { write(Log.INFO, tag, msg, context); }
    public static void warn(String tag, String msg, Object context) { write(Log.WARN, tag, msg, context); }
    public static void debug(String tag, String msg, Object context) { write(Log.DEBUG, tag, msg, context); }
    public static void trace(String tag, String msg, Object context) { write(Log.VERBOSE, tag, msg, context); }
    public static void notice(String tag, String msg, Object context) { write(Log.INFO, tag, msg, context); }
    public static void verbose(String tag, String msg, Object context) { write(Log.VERBOSE, tag, msg, context); }
    public static void logFine(String tag, String msg, Object context) { write(Log.VERBOSE, tag, msg, context); }
    public static void logInfo(String tag, String msg, Object context) { write(Log.INFO, tag, msg, context); }
    public static void logDebug(String tag, String msg, Object context) { write(Log.DEBUG, tag, msg, context); }
    public static void logError(String tag, String msg, Object context) { write(Log.ERROR, tag, msg, context); }
    public static void logTagged(String tag, String msg, Object context) { write(Log.INFO, tag, msg, context); }
    public static void logVerbose(String tag, String msg, Object context) { write(Log.VERBOSE, tag, msg, context); }
    public static void logTaggedDebug(String tag, String msg, Object context) { write(Log.DEBUG, tag, msg, context); }

    /** Plain logger object, for callers that log one line under the library's tag. */
    public static final class Logger {
        public static void log(String msg) { write(Log.DEBUG, TAG, msg, null); }
        public void mark(int step) { write(Log.DEBUG, TAG, "mark " + step, null); }
    }

    /** printf-style output, used to dump tables and cursors. */
    public static final class Printer {
        public static void println(String msg) { write(Log.DEBUG, TAG, msg, null); }
        public static void printf(String format, Object... args) { write(Log.DEBUG, TAG, String.format(format, args), null); }
        public static void printfDebug(String format, Object... args) { write(Log.DEBUG, TAG, String.format(format, args), null); }
        public static void printfInfo(String format, Object... args) { write(Log.INFO, TAG, String.format(format, args), null); }
        public static void printfWarn(String format, Object... args) { write(Log.WARN, TAG, String.format(format, args), null); }
    }
}
