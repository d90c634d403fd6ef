// Stand-in for the AdColony SDK (not the real SDK): only what AdColonyAdAdapter calls.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    private final Map<String, Object> options = new HashMap<>();

    public AdColonyAppOptions setOriginStore(String store) {
        options.put("origin_store", store);
        return this;
    }

    public AdColonyAppOptions setOption(String key, boolean value) {
        options.put(key, value);
        return this;
    }
}
