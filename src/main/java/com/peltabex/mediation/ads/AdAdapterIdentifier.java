/*
 * Value key for an adapter: two identifiers are equal when both ids match, with a null zone
 * matching only another null zone, so it can key a HashMap.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.Nullable;

/**
 * Identifies an adapter by its network (adapter config) id and the zone it serves.
 */
public class AdAdapterIdentifier {
    public final int adapterId;
    @Nullable
    public final Integer zoneId;

    public AdAdapterIdentifier(int adapterId, @Nullable Integer zoneId) {
        this.adapterId = adapterId;
        this.zoneId = zoneId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdAdapterIdentifier that = (AdAdapterIdentifier) o;
        return adapterId == that.adapterId && (zoneId != null ? zoneId.equals(that.zoneId) : that.zoneId == null);
    }

    @Override
    public int hashCode() {
        // Example: adapter 5 in zone 12 hashes to 31 * 5 + 12 = 167; a null zone adds 0.
        return 31 * adapterId + (zoneId != null ? zoneId.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints as "5:12", or "5:null" without a zone.
        return adapterId + ":" + zoneId;
    }
}
