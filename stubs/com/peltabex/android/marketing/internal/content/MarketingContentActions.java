// Stand-in for the host SDK (not the real one): only what the partner and HostExample call.
package com.peltabex.android.marketing.internal.content;

import com.google.gson.Gson;

public class MarketingContentActions {
    public static class MarketingContentActionContext {
        public final Gson mGson;

        public MarketingContentActionContext(Gson gson) {
            mGson = gson;
        }
    }
}
