/*
 * Keeps one GDPR state, starting as Undefined. The field is volatile, so a write on one thread is
 * seen by reads on any other thread.
 */
package com.peltabex.mediation.gdpr;

import android.support.annotation.NonNull;

/**
 * Holds the SDK's current GDPR state.
 */
public class GdprManager {
    @NonNull
    private volatile GdprState gdprState = GdprState.Undefined;

    @NonNull
    public GdprState getGdprState() {
        return gdprState;
    }

    public void setGdprState(@NonNull GdprState gdprState) {
        this.gdprState = gdprState;
    }
}
