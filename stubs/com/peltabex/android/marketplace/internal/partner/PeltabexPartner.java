// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.marketplace.internal.partner;

import java.util.List;

public interface PeltabexPartner {
    PeltabexPartnerInitializer getInitializer();

    String getName();

    String getVersion();

    boolean isInitialized();

    List<String> getReflectedPropertyKeys();
}
