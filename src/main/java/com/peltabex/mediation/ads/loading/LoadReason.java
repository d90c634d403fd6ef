/*
 * Names why an ad load is requested: to show the ad, to preload it, or for another reason.
 */
package com.peltabex.mediation.ads.loading;

public enum LoadReason {
    Show,
    Preload,
    Other
}
