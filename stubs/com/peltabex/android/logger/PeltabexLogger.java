// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.logger;

import android.util.Log;

public class PeltabexLogger {
    private final boolean mDebugEnabled;

    public PeltabexLogger(boolean debugEnabled) {
        mDebugEnabled = debugEnabled;
    }

    public boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
