// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.marketplace.internal.partner;

import com.google.gson.JsonElement;

public interface PeltabexPartnerInitializer {
    void onPartnerInitConfig(String partnerName, JsonElement partnerData);
}
