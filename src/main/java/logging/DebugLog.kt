/*
 * Writes Android log entries whose message starts with the name of the method that called the
 * logger, and only while a process-wide switch set through setLoggingAllowed is on. Each logging
 * method looks up the caller through getCallerMethodName with the shared stackDepth. When the
 * switch is off, it skips the Log call and returns 0 instead of the Log result. Because the depth
 * is fixed, each public method calls getCallerMethodName directly; routing one public method
 * through another would add a frame and shift which method is named.
 */
package logging

import android.util.Log

object DebugLog {

    /**
     * Starts false, so nothing is written until setLoggingAllowed(true) is called; it is a plain
     * var with no synchronization.
     */
    private var loggingAllowed = false

    // Stack frame index of the method that called the logging function
    private var stackDepth = 4

    fun setLoggingAllowed(loggingAllowed: Boolean) {
        this.loggingAllowed = loggingAllowed
    }

    private fun getCallerMethodName(parDepth: Int): String {
        // The trace lists the current thread's frames innermost first; an index past the end
        // throws ArrayIndexOutOfBoundsException.
        val ste = Thread.currentThread().stackTrace[parDepth]
        return ste.methodName
    }

    fun debug(tag: String, msg: String): Int {
        // The caller lookup runs before the switch is checked, so the stack trace is built even
        // when nothing is logged.
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.d(tag, "$caller() : $msg") else 0
    }

    fun debug(tag: String, msg: String, tr: Throwable): Int {
        val caller = getCallerMethodName(stackDepth)
        // Unlike error and warn, the Throwable is turned into text inside the message here rather
        // than passed to Log as a separate argument.
        return if (loggingAllowed) Log.d(tag, caller + "() : " + msg + '\n' + getStackTraceString(tr)) else 0
    }

    fun error(tag: String, msg: String): Int {
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.e(tag, "$caller() : $msg") else 0
    }

    fun error(tag: String, msg: String, tr: Throwable): Int {
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.e(tag, "$caller() : $msg", tr) else 0
    }

    /**
     * Not gated by the switch; it converts the Throwable whatever the setting.
     */
    fun getStackTraceString(tr: Throwable): String {
        return Log.getStackTraceString(tr)
    }

    fun info(tag: String, msg: String): Int {
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.i(tag, "$caller() : $msg") else 0
    }

    fun info(tag: String, msg: String, tr: Throwable): Int {
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.i(tag, caller + "() : " + msg + "\n" + getStackTraceString(tr)) else 0
    }

    fun println(priority: Int, tag: String, msg: String): Int {
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.println(priority, tag, "$caller() : $msg") else 0
    }

    fun verbose(tag: String, msg: String): Int {
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.v(tag, "$caller() : $msg") else 0
    }

    fun verbose(tag: String, msg: String, tr: Throwable): Int {
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.v(tag, "$caller() : $msg", tr) else 0
    }

    fun warn(tag: String, msg: String): Int {
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.w(tag, caller + "() : " + msg) else 0
    }

    fun warn(tag: String, msg: String, tr: Throwable): Int {
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.w(tag, "$caller() : $msg", tr) else 0
    }

    fun warnWithCallerName(tag: String, tr: Throwable): Int {
        val caller = getCallerMethodName(stackDepth)
        // The message is the bare caller name, without the "() : " suffix the other methods add.
        return if (loggingAllowed) Log.w(tag, caller, tr) else 0
    }

    fun wtf(tag: String, msg: String): Int {
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.wtf(tag, caller + "() : " + msg) else 0
    }

    fun wtf(tag: String, msg: String, tr: Throwable): Int {
        val caller = getCallerMethodName(stackDepth)
        return if (loggingAllowed) Log.wtf(tag, "$caller() : $msg", tr) else 0
    }

    fun wtfWithException(tag: String, tr: Throwable): Int {
        val caller = getCallerMethodName(stackDepth)
        // A Throwable without a message is logged with an empty message.
        return if (loggingAllowed) Log.wtf(tag, "$caller() : ${tr.message.orEmpty()}", tr) else 0
    }

    fun wtfMessage(tag: String, msg: String): Int {
        val caller = getCallerMethodName(stackDepth)
        // Builds the same message as wtf(tag, msg).
        return if (loggingAllowed) Log.wtf(tag, caller + "() : " + msg) else 0
    }

    fun isLoggingAllowed(): Boolean {
        return loggingAllowed
    }
}
