package com.peltabex.mediation.ads.adapters;

import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * A network served by the ad server itself, whose ads are the served ad parameters.
 */
public abstract class NetworkWrapperFuseInternal extends NetworkWrapper {
    /**
     * @return true when the parameters hold a displayable ad
     */
    public abstract boolean verifyParameters(@NonNull HashMap<String, String> parameters);
}
