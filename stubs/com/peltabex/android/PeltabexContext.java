// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.gson.Gson;
import com.peltabex.android.logger.PeltabexLogger;
import com.squareup.otto.Bus;

public class PeltabexContext extends ContextWrapper {
    private final PeltabexLogger mLogger;
    private final CoreComponent mCoreComponent = new CoreComponent();

    public PeltabexContext(Context base) {
        this(base, false);
    }

    public PeltabexContext(Context base, boolean debugLogging) {
        super(base);
        mLogger = new PeltabexLogger(debugLogging);
    }

    public PeltabexLogger getLogger() {
        return mLogger;
    }

    public CoreComponent getCoreComponent() {
        return mCoreComponent;
    }

    public static class CoreComponent {
        private final Bus mBus = new Bus();
        private final Gson mGson = new Gson();

        public Bus bus() {
            return mBus;
        }

        public Gson gson() {
            return mGson;
        }
    }
}
