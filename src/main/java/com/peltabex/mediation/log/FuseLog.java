/*
 * Wraps android.util.Log with a process-wide switch. The debug-level calls check one volatile flag
 * before logging, while public_w and public_e log unconditionally. API uses the unconditional
 * calls for session request failures.
 */
package com.peltabex.mediation.log;

import android.util.Log;

/**
 * SDK logging. The internal levels (v, d, i, w, e) print only while debug logging is on; the
 * public levels always print.
 */
public final class FuseLog {
    /**
     * Off by default; volatile, so a change made on any thread is seen by the next log call on
     * another.
     */
    private static volatile boolean debugLogging = false;

    private FuseLog() {
    }

    public static void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    public static boolean isDebugLogging() {
        return debugLogging;
    }

    public static void v(String tag, String msg) {
        if (debugLogging) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (debugLogging) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (debugLogging) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (debugLogging) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (debugLogging) Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        if (debugLogging) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (debugLogging) Log.e(tag, msg, t);
    }

    public static void public_w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * There is no Throwable overload here, so callers fold the exception into the message text.
     */
    public static void public_e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
