// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.marketplace.internal.partner.manager;

import com.peltabex.android.marketplace.internal.partner.PeltabexPartner;

import java.util.LinkedHashSet;
import java.util.Set;

public class PartnerManager {
    private final Set<PeltabexPartner> mPartners = new LinkedHashSet<>();

    public synchronized void registerPartner(PeltabexPartner partner) {
        mPartners.add(partner);
    }

    public synchronized Set<PeltabexPartner> getAllPartners() {
        return new LinkedHashSet<>(mPartners);
    }
}
