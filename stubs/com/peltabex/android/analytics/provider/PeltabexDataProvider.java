// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.analytics.provider;

import java.util.Set;

public abstract class PeltabexDataProvider {
    /** The base provider has no keys. */
    public Object get(String key) {
        return null;
    }

    public abstract Set<String> availableKeys();
}
