package com.peltabex.mediation.data;

import android.support.annotation.NonNull;

/**
 * A version string as the server and the SDK give it, such as "2.12.2".
 */
public class APIVersion {
    @NonNull
    private final String version;

    public APIVersion(@NonNull String version) {
        this.version = version.trim();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof APIVersion && version.equals(((APIVersion) o).version));
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
