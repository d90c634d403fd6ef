/*
 * Pairs a failure category with a free-text message, so callers can branch on the category and log
 * the text.
 */
package com.peltabex.mediation.ads.model;

import android.support.annotation.NonNull;

/**
 * Why an adapter failed to load an ad.
 */
public class AdapterLoadError {
    public enum Type {
        PROVIDER_NO_ACTIVITY,
        PROVIDER_GDPR_BLOCKED,
        PROVIDER_INIT_ERROR,
        PROVIDER_AD_EXPIRED,
        PROVIDER_NO_FILL,
        PROVIDER_ADAPTER_ERROR,
        PROVIDER_INVALID_PARAMETERS,
        PROVIDER_LOAD_NOT_STARTED,
        PROVIDER_TIMED_OUT,
        PROVIDER_UNDEFINED
    }

    @NonNull
    public final Type type;
    public final String message;

    public AdapterLoadError(@NonNull Type type, String message) {
        this.type = type;
        this.message = message;
    }

    @Override
    public String toString() {
        // Gives, for example, "PROVIDER_NO_FILL: empty zone"; a null message prints as "null".
        return type + ": " + message;
    }
}
