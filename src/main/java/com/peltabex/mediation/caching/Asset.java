/*
 * Holds the metadata for one cached asset: its id, time-to-live, stored file name, size, precache
 * flag, the serve ids it belongs to, and its download, update and display times. isConsumed and
 * mayDeleteBeforeConsumed derive deletion state from these fields, and protectUntilTime records a
 * time before which the asset is meant to be kept. Static helpers total the sizes of a collection
 * of assets and order assets by shortest ttl, then by oldest download. ttl, serveIds, the
 * timestamps and protectUntilTime are not final and can change after construction.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

@SuppressWarnings("WeakerAccess")
public class Asset {
    @NonNull
    final String id;
    /**
     * A value of zero makes mayDeleteBeforeConsumed return true; the sorting comparator looks at
     * it first.
     */
    long ttl;
    @NonNull
    final String file;
    final long fileSize;
    final boolean wasPrecached;
    @NonNull // never null
    NullProofHashSet<String> serveIds;
    /**
     * Set to -1 by the shortest constructor.
     */
    long downloadTimestamp;
    long lastUpdateTimestamp;
    @Nullable // A null value means the asset wasn't displayed, or is displaying.
    Long lastDisplayedTimestamp;
    /**
     * Null from every constructor until setProtectUntilTime is called; it is left out of equals
     * and hashCode.
     */
    @Nullable
    Long protectUntilTime;

    /**
     * Prevents storing duplicate or null elements in the set.
     */
    static public class NullProofHashSet<T> extends HashSet<T> {
        /**
         * A null is rejected without touching the set and reports false, just as a duplicate does.
         */
        @Override
        public boolean add(T object) {
            //noinspection SimplifiableIfStatement
            if (object == null) {
                return false;
            }
            return super.add(object);
        }
    }

    /**
     * Accumulates in a long; an empty collection gives 0.
     */
    static public long sumOfFileSizes(Collection<Asset> assets) {
        long size = 0;
        for (Asset asset : assets) {
            size += asset.fileSize;
        }
        return size;
    }


    /**
     * Starts both timestamps at -1, with no display time and an empty serve-id set.
     */
    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, boolean wasPrecached) {
        this(id, ttl, file, fileSize, wasPrecached, -1, -1, null);
    }

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, boolean wasPrecached, long downloadTimestamp,
          long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp) {
        this(id, ttl, file, fileSize, wasPrecached, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp, new NullProofHashSet<String>());
    }

    /**
     * Chains to the eight-argument constructor, which creates a set, then replaces it with a fresh
     * set filled from serveIds; for example, ("a", null, "a") leaves {"a"}.
     */
    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, boolean wasPrecached, long downloadTimestamp,
          long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp, String... serveIds) {
        this(id, ttl, file, fileSize, wasPrecached, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp);
        this.serveIds = new NullProofHashSet<>();
        for (String serveId : serveIds) {
            this.serveIds.add(serveId);
        }
    }

    /**
     * Keeps the given set itself rather than a copy, so later changes the caller makes to that set
     * show up in this asset.
     */
    public Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, boolean wasPrecached, long downloadTimestamp,
          long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp, @NonNull NullProofHashSet<String> serveIds) {
        super();
        this.id = id;
        this.ttl = ttl;
        this.file = file;
        this.fileSize = fileSize;
        this.wasPrecached = wasPrecached;
        this.serveIds = serveIds;
        this.downloadTimestamp = downloadTimestamp;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.lastDisplayedTimestamp = lastDisplayedTimestamp;
        this.protectUntilTime = null;
    }

    @Override
    public String toString() {
        return "Asset{" +
                "id='" + id + '\'' +
                ", ttl=" + ttl +
                ", file='" + file + '\'' +
                ", fileSize=" + fileSize +
                ", wasPrecached=" + wasPrecached +
                ", serveIds=" + serveIds +
                ", downloadTimestamp=" + downloadTimestamp +
                ", lastUpdateTimestamp=" + lastUpdateTimestamp +
                ", lastDisplayedTimestamp=" + lastDisplayedTimestamp +
                ", protectUntilTime=" + protectUntilTime +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Asset asset = (Asset) o;

        // Every field except protectUntilTime is compared, matching hashCode, so protecting an
        // asset changes neither its equality nor its hash.
        if (ttl != asset.ttl) return false;
        if (fileSize != asset.fileSize) return false;
        if (wasPrecached != asset.wasPrecached) return false;
        if (downloadTimestamp != asset.downloadTimestamp) return false;
        if (lastUpdateTimestamp != asset.lastUpdateTimestamp) return false;
        if (!id.equals(asset.id)) return false;
        if (!file.equals(asset.file)) return false;
        if (!serveIds.equals(asset.serveIds)) return false;
        return lastDisplayedTimestamp != null ? lastDisplayedTimestamp.equals(asset.lastDisplayedTimestamp) : asset.lastDisplayedTimestamp == null;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        // Each long is folded into an int by XOR-ing its high and low 32 bits, then mixed in with
        // the usual multiplier of 31.
        result = 31 * result + (int) (ttl ^ (ttl >>> 32));
        result = 31 * result + file.hashCode();
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + serveIds.hashCode();
        result = 31 * result + (wasPrecached ? 1 : 0);
        result = 31 * result + (int) (downloadTimestamp ^ (downloadTimestamp >>> 32));
        result = 31 * result + (int) (lastUpdateTimestamp ^ (lastUpdateTimestamp >>> 32));
        result = 31 * result + (lastDisplayedTimestamp != null ? lastDisplayedTimestamp.hashCode() : 0);
        return result;
    }

    /**
     * Prevents this asset from being deleted until the specified time.
     *
     * @param timeMillis the time until which the asset is protected, or null
     */
    public void setProtectUntilTime(@Nullable Long timeMillis) {
        protectUntilTime = timeMillis;
    }

    /**
     * Converts this asset to a {@link File} with the specified parent. This method does
     * not ensure if either the parent of child exist.
     *
     * @param parent the asset directory
     * @return a {@link File} with the specified parent
     */
    public File toFile(File parent) {
        return new File(parent, id);
    }

    public boolean isConsumed() {
        // With an update time of 100, a display time of 150 gives true, while 100 or null gives
        // false.
        return lastDisplayedTimestamp != null && lastDisplayedTimestamp > lastUpdateTimestamp;
    }

    /**
     * Determines if any stored asset can be deleted with out consideration of the assets consumed time.
     *
     * @return true if the asset does not require consumption
     */
    public boolean mayDeleteBeforeConsumed() {
        // Only a ttl of exactly zero qualifies.
        return ttl == 0;
    }

    // Sorts assets by shortest ttl first, and then by oldest download time.
    static class sortByShortestTtlOrOldestFile implements Comparator<Asset> {
        @Override
        public int compare(Asset asset1, Asset asset2) {
            // Equal assets return 0 before their ttl or download times are looked at.
            if (asset1.equals(asset2)) {
                return 0;
            }
            long t1;
            long t2;
            // Example: ttls of 60 and 30 give a positive result, so the 30 asset sorts first; with
            // equal ttls and downloads at 500 and 200, the asset downloaded at 200 sorts first.
            if (asset1.ttl == asset2.ttl) {
                t1 = asset1.downloadTimestamp;
                t2 = asset2.downloadTimestamp;
            } else {
                t1 = asset1.ttl;
                t2 = asset2.ttl;
            }

            // Long.compare avoids the overflow that subtracting two longs and casting the result
            // to int could produce.
            return Long.compare(t1, t2);
        }
    }
}
