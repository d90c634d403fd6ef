/*
 * Holds the settings for caching VAST assets as immutable public fields. Any constructor argument
 * left null is replaced by a fixed default, so callers only pass the values they want to override.
 * The no-argument constructor passes every argument as null and so yields an all-default config.
 * Two values are converted on the way in: the size in megabytes also becomes a byte count, and the
 * time-to-live becomes milliseconds. equals, hashCode and toString cover all eight instance
 * fields.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.Nullable;

public class VastCacheConfig {

    private static final int DEFAULT_CACHE_SIZE_MB = 100;
    /**
     * Already in milliseconds, unlike a supplied ttl: 3 × 60 × 60 × 1000 = 10,800,000, or three
     * hours. The constructor stores it as is and does not multiply it again.
     */
    private static final int DEFAULT_TTL = 3 * 60 * 60 * 1000;
    private static final float DEFAULT_HIGH_PRESSURE_THRESHOLD = 0.8f;
    /**
     * 60,000 ms, one minute. A supplied value replaces it as given, with no unit conversion.
     */
    private static final long DEFAULT_ASSET_PROTECTION_TIME = 1 * 60 * 1000;
    private static final int DEFAULT_NUM_CACHE_ON_WIFI = 3;
    private static final int DEFAULT_NUM_CACHE_ON_CELL = 1;
    private static final int DEFAULT_MAX_ON_DEMAND_LOADS_PER_ZONE = 1;

    public final int numCacheOnCell;
    public final int numCacheOnWifi;
    public final int cacheSizeMb;

    /**
     * The maximum size of the cache.
     */
    public final long cacheSizeBytes;

    /**
     * The duration for which an asset is valid for cache, in milliseconds.
     */
    public final int ttl;

    /**
     * The disk pressure threshold, as a fraction (0.0 - 1.0).
     */
    public final float highDiskPressureThreshold;

    /**
     * The duration in milliseconds that an asset is protected.
     */
    public final long assetProtectionTimeMS;

    /**
     * The maximum number of ads that can be loaded on demand from the cache per zone.
     */
    public final int maxOnDemandLoadsPerZone;

    public VastCacheConfig() {
        this(null, null, null, null, null, null, null);
    }

    public VastCacheConfig(@Nullable Integer cacheOnCell,
                           @Nullable Integer cacheOnWifi,
                           @Nullable Integer cacheSizeMb,
                           @Nullable Integer ttl,
                           @Nullable Float highDiskPressureThreshold,
                           @Nullable Long assetProtectionTimeMS,
                           @Nullable Integer maxOnDemandLoadsPerZone) {
        this.numCacheOnCell = (cacheOnCell != null ? cacheOnCell : DEFAULT_NUM_CACHE_ON_CELL);
        this.numCacheOnWifi = (cacheOnWifi != null ? cacheOnWifi : DEFAULT_NUM_CACHE_ON_WIFI);
        this.cacheSizeMb = (cacheSizeMb != null ? cacheSizeMb : DEFAULT_CACHE_SIZE_MB);
        // Uses decimal megabytes. The 1000L literal makes the product a long, so the default 100
        // gives 100,000,000 bytes without int arithmetic.
        this.cacheSizeBytes = this.cacheSizeMb * 1000L * 1000;
        // a ttl of -1 is kept as is; other values are given in seconds
        if (ttl != null && ttl == -1) {
            this.ttl = -1;
        } else {
            // A supplied 30 becomes 30,000 ms. A null falls back to DEFAULT_TTL, which is stored
            // without scaling.
            this.ttl = ttl != null ? ttl * 1000 : DEFAULT_TTL;
        }
        this.highDiskPressureThreshold = (highDiskPressureThreshold != null ? highDiskPressureThreshold : DEFAULT_HIGH_PRESSURE_THRESHOLD);
        this.assetProtectionTimeMS = assetProtectionTimeMS != null ? assetProtectionTimeMS : DEFAULT_ASSET_PROTECTION_TIME;
        this.maxOnDemandLoadsPerZone = maxOnDemandLoadsPerZone != null ? maxOnDemandLoadsPerZone : DEFAULT_MAX_ON_DEMAND_LOADS_PER_ZONE;
    }

    @Override
    public String toString() {
        return "VastCacheConfig{" +
                "numCacheOnCell=" + numCacheOnCell +
                ", numCacheOnWifi=" + numCacheOnWifi +
                ", cacheSizeMb=" + cacheSizeMb +
                ", cacheSizeBytes=" + cacheSizeBytes +
                ", ttl=" + ttl +
                ", highDiskPressureThreshold=" + highDiskPressureThreshold +
                ", assetProtectionTimeMS=" + assetProtectionTimeMS +
                ", maxOnDemandLoadsPerZone=" + maxOnDemandLoadsPerZone +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VastCacheConfig that = (VastCacheConfig) o;

        if (numCacheOnCell != that.numCacheOnCell) return false;
        if (numCacheOnWifi != that.numCacheOnWifi) return false;
        if (cacheSizeMb != that.cacheSizeMb) return false;
        if (cacheSizeBytes != that.cacheSizeBytes) return false;
        if (ttl != that.ttl) return false;
        // Float.compare is used instead of != so that two NaN thresholds count as equal, which
        // keeps equals reflexive. It also tells 0.0f apart from -0.0f.
        if (Float.compare(that.highDiskPressureThreshold, highDiskPressureThreshold) != 0)
            return false;
        if (assetProtectionTimeMS != that.assetProtectionTimeMS) return false;
        return maxOnDemandLoadsPerZone == that.maxOnDemandLoadsPerZone;

    }

    @Override
    public int hashCode() {
        int result = numCacheOnCell;
        result = 31 * result + numCacheOnWifi;
        result = 31 * result + cacheSizeMb;
        // XOR folds the long's high 32 bits into its low 32 bits, so both halves affect the hash.
        result = 31 * result + (int) (cacheSizeBytes ^ (cacheSizeBytes >>> 32));
        result = 31 * result + ttl;
        // For both +0.0f and -0.0f the != test is false, so both hash to 0. This stays consistent
        // with equals, because objects that equals tells apart may still share a hash.
        result = 31 * result + (highDiskPressureThreshold != +0.0f ? Float.floatToIntBits(highDiskPressureThreshold) : 0);
        result = 31 * result + (int) (assetProtectionTimeMS ^ (assetProtectionTimeMS >>> 32));
        result = 31 * result + maxOnDemandLoadsPerZone;
        return result;
    }

}
