package com.peltabex.mediation.data;

import java.util.Arrays;

/**
 * Creates a representation of mediation provider IDs, where the priorities of the providers are
 * based on the order of the data of the integer array returned.
 */
public class Waterfall {

    private final int[] orderedProviders;

    public Waterfall(int[] providers) {
        // A null list becomes an empty waterfall: size() is 0 and lookups return -1 rather than
        // throwing. A non-null array is kept by reference, so later writes to it change equals()
        // and hashCode().
        this.orderedProviders = providers == null ? new int[0] : providers;
    }

    public int size() {
        return orderedProviders.length;
    }

    /**
     * Just returns the raw array. The caller should treat this as read-only.
     */
    public int[] getOrderedProviders() {
        return orderedProviders;
    }

    /**
     * Returns the first match, so a duplicated id reports its higher-priority position; -1 when
     * absent.
     */
    public int positionOfProvider(int providerId) {
        for (int i = 0; i < orderedProviders.length; i++) {
            if (orderedProviders[i] == providerId) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int providerId) {
        return positionOfProvider(providerId) != -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(this.orderedProviders);
    }

    public String asCsvString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int orderedProvider : orderedProviders) {
            stringBuilder.append(orderedProvider);
            stringBuilder.append(',');
        }
        // Drops the trailing comma, e.g. {3, 7} gives "3,7"; an empty waterfall gives "".
        int len = stringBuilder.length();
        return (len == 0 ? "" : stringBuilder.substring(0, len - 1));
    }

    /**
     *  Equality is based on the array representation not the reference
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Waterfall waterfall = (Waterfall) o;

        return Arrays.equals(orderedProviders, waterfall.orderedProviders);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(orderedProviders);
    }
}
