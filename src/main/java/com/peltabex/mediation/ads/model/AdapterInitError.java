package com.peltabex.mediation.ads.model;

import android.support.annotation.Nullable;

import java.util.HashMap;

/**
 * Why a network failed to initialize: the parameters it was given and the exception, if any.
 */
public class AdapterInitError {
    public final String networkName;
    @Nullable
    public final HashMap<String, String> parameters;
    @Nullable
    public final Exception exception;

    public AdapterInitError(String networkName, @Nullable HashMap<String, String> parameters, @Nullable Exception exception) {
        this.networkName = networkName;
        this.parameters = parameters;
        this.exception = exception;
    }
}
