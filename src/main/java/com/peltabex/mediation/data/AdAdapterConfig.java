/*
 * Carries the server-supplied settings for one ad adapter as immutable fields. createFromValues
 * reads them from a string map of short keys through HashMapCaster, adds the running library's
 * version and attaches the separate provider map. The constructor then swaps null lists and a null
 * provider map for empty ones. getNetworkParams goes the other way: it flattens the provider
 * values and a chosen subset of the fields into a fresh string map, under its own key names, for
 * the network SDK. equals, hashCode and toString let configs be compared, used as hash keys and
 * logged.
 */
package com.peltabex.mediation.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.util.HashMapCaster;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A data class for relevant config information
 * for each AdAdapter.
 */
public class AdAdapterConfig {

    /**
     * The only field kept private, reached through getId; every other field is public final.
     */
    private final int id;

    public final String className;

    public final boolean isEnabled;
    public final boolean isFuseAd;
    public final boolean isLoggingEnabled;
    public final boolean isServerToServer;
    public final boolean isVast;
    public final boolean isVideo;
    public final boolean isRewarded;
    /**
     * Read from the pl key in createFromValues and exported to the network SDK as shouldPreload.
     */
    public final boolean shouldPreload;

    public final int rotateMode;
    /**
     * Read from cb_ms as a long and exported as closeButtonDelay through Long.toString.
     */
    public final long closeButtonDelay;
    /**
     * Read from the rti key. getNetworkParams does not copy it, unlike the neighbouring fields.
     */
    public final boolean returnToInterstitial;

    public final int rewardTimer;
    public final int backgroundColor;

    /**
     * Kept as the raw string from max_size and handed on unparsed as maxFileSize. The cellular
     * variant comes from max_size_cell and is exported as maxFileSizeCellular.
     */
    public final String maxVastFileSize;
    public final String maxVastFileSizeCellular;
    public final boolean shouldValidateSchema;

    /**
     * Parsed by HashMapCaster from min_ver and max_ver. getNetworkParams exports neither.
     */
    public final APIVersion minimumAdapterVersion;
    public final APIVersion maximumAdapterVersion;

    /**
     * createFromValues fills this from FuseSDK.libraryVersion(), not from the server values. It is
     * exported as fuse_sdk_version.
     */
    public final APIVersion sdkVersion;

    /**
     * Read from abl and pbl. The constructor substitutes an empty list for null, so these fields
     * are never null.
     */
    public final ArrayList<APIVersion> blacklistedAdapterVersions;
    public final ArrayList<APIVersion> blacklistedProviderVersions;

    public final String baseUrl;

    /**
     * Provider-specific values passed to createFromValues separately from the main map.
     * getNetworkParams starts from a copy of them.
     */
    public final HashMap<String, String> providerIds;

    /**
     * Read from timeout. It is the only one of the general timeouts that getNetworkParams exports.
     */
    public final int timeout;

    /**
     * Read from the ad_type key in createFromValues.
     */
    public final int mediaType;

    public final int showAdTimeout;
    /**
     * preloadAdTimeout comes from checkad_to, otherLoadingTimeout from default_to and
     * showAdTimeout from showad_to. getNetworkParams exports none of the three.
     */
    public final int preloadAdTimeout;
    public final int otherLoadingTimeout;
    public final int vastWrapperTimeout;

    /**
     * Read into a local named vastCacheTimeoutMs and exported again under vast_cache_to.
     */
    public final int vastCacheTimeout;

    /**
     * Kept as the raw string and exported under the same key it was read from.
     */
    public final String vastControlFadeTimeout;

    public final String vastOverlayText;

    /**
     * Read with an explicit second argument of -1, the only integer read that passes one.
     */
    public final int initDelay;

    /**
     * Read from, and exported under, load_on_demand.
     */
    public final boolean loadOnDemand;

    /**
     * Stores every argument in its field. The lists and provider map are kept by reference, not
     * copied, so later changes made by the caller show through the final fields.
     */
    public AdAdapterConfig(int id,
                           String className,
                           boolean enabled,
                           boolean fuseAd,
                           boolean loggingEnabled,
                           boolean serverToServer,
                           boolean vast,
                           boolean video,
                           boolean rewarded,
                           boolean shouldPreload,
                           int rotateMode,
                           long closeButtonDelay,
                           boolean returnToInterstitial,
                           int rewardTimer,
                           int backgroundColor,
                           String maxVastFileSize,
                           String maxVastFileSizeCellular,
                           boolean shouldValidateSchema,
                           APIVersion minimumAdapterVersion,
                           APIVersion maximumAdapterVersion,
                           ArrayList<APIVersion> blacklistedAdapterVersions,
                           ArrayList<APIVersion> blacklistedProviderVersions,
                           @Nullable HashMap<String, String> providerIds,
                           int timeout,
                           int mediaType,
                           int showAdTimeout,
                           int preloadAdTimeout,
                           int otherLoadingTimeout,
                           APIVersion sdkVersion,
                           String baseUrl,
                           int vastCacheTimeout,
                           String vastControlFadeTimeout,
                           String vastOverlayText,
                           int vastWrapperTimeout,
                           int initDelay,
                           boolean loadOnDemand) {
        this.id = id;
        this.className = className;

        this.isEnabled = enabled;
        this.isFuseAd = fuseAd;
        this.isLoggingEnabled = loggingEnabled;
        this.isServerToServer = serverToServer;

        this.isVast = vast;
        this.isVideo = video;
        this.isRewarded = rewarded;
        this.shouldPreload = shouldPreload;

        this.rotateMode = rotateMode;
        this.closeButtonDelay = closeButtonDelay;
        this.returnToInterstitial = returnToInterstitial;

        this.rewardTimer = rewardTimer;
        this.backgroundColor = backgroundColor;

        this.maxVastFileSize = maxVastFileSize;
        this.maxVastFileSizeCellular = maxVastFileSizeCellular;
        this.shouldValidateSchema = shouldValidateSchema;

        this.minimumAdapterVersion = minimumAdapterVersion;
        this.maximumAdapterVersion = maximumAdapterVersion;

        this.sdkVersion = sdkVersion;

        this.baseUrl = baseUrl;

        // A null becomes a fresh empty list, so the field is non-null whichever path built the
        // object.
        this.blacklistedAdapterVersions = (blacklistedAdapterVersions != null) ? blacklistedAdapterVersions : new ArrayList<APIVersion>(0);
        this.blacklistedProviderVersions = (blacklistedProviderVersions != null) ? blacklistedProviderVersions : new ArrayList<APIVersion>(0);

        // providerIds gets the same treatment, so the null check in getNetworkParams always takes
        // the copy branch.
        this.providerIds = (providerIds != null) ? providerIds : new HashMap<String, String>(0);

        this.timeout = timeout;

        this.mediaType = mediaType;

        this.showAdTimeout = showAdTimeout;
        this.preloadAdTimeout = preloadAdTimeout;
        this.otherLoadingTimeout = otherLoadingTimeout;
        this.vastWrapperTimeout = vastWrapperTimeout;

        this.vastCacheTimeout = vastCacheTimeout;

        this.vastControlFadeTimeout = vastControlFadeTimeout;

        this.vastOverlayText = vastOverlayText;

        this.initDelay = initDelay;

        this.loadOnDemand = loadOnDemand;
    }

    public int getId() {
        return id;
    }

    /**
     * Retrieve all of the configuration information that the network SDK
     * will need to accomplish its task.
     *
     * Will include values specific to this particular provider as well as
     * the configuration values of this adapter.
     *
     * @return combined network parameters for the provider
     */
    public HashMap<String, String> getNetworkParams() {
        // Builds a fresh HashMap, so the puts below never alter providerIds. The fixed keys are
        // put after the copy, so a provider value under one of them, such as timeout, is
        // overwritten.
        HashMap<String, String> networkParams = (providerIds != null) ? new HashMap<>(providerIds) : new HashMap<String, String>();
        // Booleans are rendered as the strings true and false throughout.
        networkParams.put("isVideo", isVideo ? "true" : "false");
        networkParams.put("isRewarded", isRewarded ? "true" : "false");
        networkParams.put("shouldPreload", shouldPreload ? "true" : "false");

        networkParams.put("rewardTimer", Integer.toString(rewardTimer));
        networkParams.put("backgroundColor", Integer.toString(backgroundColor));

        networkParams.put("rotateMode", Integer.toString(rotateMode));

        networkParams.put("timeout", Integer.toString(timeout));

        // Throws NullPointerException if sdkVersion is null. createFromValues never passes null,
        // but the public constructor allows it.
        networkParams.put("fuse_sdk_version", sdkVersion.toString());

        networkParams.put("closeButtonDelay", Long.toString(closeButtonDelay));

        networkParams.put("shouldValidateSchema", shouldValidateSchema ? "true" : "false");

        // The String fields may be null. HashMap accepts null values, so the key is still present,
        // mapped to null.
        networkParams.put("maxFileSize", maxVastFileSize);
        networkParams.put("maxFileSizeCellular", maxVastFileSizeCellular);

        networkParams.put("baseUrl", baseUrl);

        // The VAST timeouts keep the same snake_case keys as the input map, whereas maxFileSize
        // and baseUrl are renamed from max_size and baseurl.
        networkParams.put("vast_wrapper_to", Integer.toString(vastWrapperTimeout));

        networkParams.put("vast_cache_to", Integer.toString(vastCacheTimeout));

        networkParams.put("vast_controls_fade_out_ms", vastControlFadeTimeout);

        networkParams.put("vast_overlay_text", vastOverlayText);

        networkParams.put("load_on_demand", loadOnDemand ? "true" : "false");

        return networkParams;
    }

    /**
     * Maps each short key to a constructor argument, for example pl to shouldPreload, rti to
     * returnToInterstitial, bgc to backgroundColor and s2s to serverToServer. providerValues is
     * passed on untouched and may be null.
     */
    public static AdAdapterConfig createFromValues(@NonNull HashMap<String, String> values, @Nullable HashMap<String, String> providerValues) {
        HashMapCaster caster = new HashMapCaster(values);

        int id = caster.getInt("id");
        String className = caster.get("class");

        boolean enabled = caster.getBool("enabled");
        boolean fuseAd = caster.getBool("fusead");
        boolean loggingEnabled = caster.getBool("log");
        boolean serverToServer = caster.getBool("s2s");

        boolean isVast = caster.getBool("vast");
        boolean isVideo = caster.getBool("video");
        boolean isRewarded = caster.getBool("rewarded");
        boolean shouldPreload = caster.getBool("pl");
        int rotateMode = caster.getInt("rotate");
        long closeButtonDelay = caster.getLong("cb_ms");

        boolean shouldReturnInterstitialToFront = caster.getBool("rti");
        int rewardTimer = caster.getInt("reward_timer");
        int backgroundColor = caster.getInt("bgc");

        String maxVastFileSize = caster.get("max_size");
        String maxVastFileSizeCellular = caster.get("max_size_cell");
        boolean shouldValidateSchema = caster.getBool("validate_xml");

        APIVersion minimumAdapterVersion = caster.getAPIVersion("min_ver");
        APIVersion maximumAdapterVersion = caster.getAPIVersion("max_ver");

        // abl feeds blacklistedAdapterVersions and pbl feeds blacklistedProviderVersions.
        ArrayList<APIVersion> blacklistedAdapterVersions = caster.getAPIVersions("abl");
        ArrayList<APIVersion> blacklistedProviderVersions = caster.getAPIVersions("pbl");

        int timeout = caster.getInt("timeout");

        int adType = caster.getInt("ad_type");
        int showAdTimeout = caster.getInt("showad_to");
        int preloadAdTimeout = caster.getInt("checkad_to");
        int otherLoadingTimeout = caster.getInt("default_to");
        int initDelay = caster.getInt("init_delay", -1);
        int vastWrapperTimeout = caster.getInt("vast_wrapper_to");

        int vastCacheTimeoutMs = caster.getInt("vast_cache_to");

        // The version comes from the running library, so configs built from identical maps under
        // different library versions compare unequal.
        APIVersion apiVersion = new APIVersion(FuseSDK.libraryVersion());

        String baseUrl = caster.get("baseurl");

        String vastControlFadeTimeout = caster.get("vast_controls_fade_out_ms");
        String vastOverlayText = caster.get("vast_overlay_text");
        boolean loadOnDemand = caster.getBool("load_on_demand");

        // Argument order must match the constructor exactly. Many neighbouring parameters share a
        // type, such as the int timeouts and the String texts, so swapping two of them would still
        // compile.
        return new AdAdapterConfig(id, className,
                enabled, fuseAd, loggingEnabled, serverToServer,
                isVast, isVideo, isRewarded, shouldPreload, rotateMode, closeButtonDelay, shouldReturnInterstitialToFront, rewardTimer, backgroundColor,
                maxVastFileSize, maxVastFileSizeCellular, shouldValidateSchema,
                minimumAdapterVersion, maximumAdapterVersion, blacklistedAdapterVersions, blacklistedProviderVersions,
                providerValues, timeout, adType, showAdTimeout, preloadAdTimeout, otherLoadingTimeout, apiVersion, baseUrl, vastCacheTimeoutMs,
                vastControlFadeTimeout, vastOverlayText, vastWrapperTimeout, initDelay, loadOnDemand);
    }

    /**
     * Compares the fields that hashCode mixes, so equal configs hash alike; a null className is
     * accepted by both.
     */
    @Override
    public boolean equals(Object o) {
        // Checks identity first, then uses getClass so that a subclass instance never equals a
        // base instance, which keeps the relation symmetric.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdAdapterConfig that = (AdAdapterConfig) o;

        if (id != that.id) return false;
        if (isEnabled != that.isEnabled) return false;
        if (isFuseAd != that.isFuseAd) return false;
        if (isLoggingEnabled != that.isLoggingEnabled) return false;
        if (isServerToServer != that.isServerToServer) return false;
        if (isVast != that.isVast) return false;
        if (isVideo != that.isVideo) return false;
        if (isRewarded != that.isRewarded) return false;
        if (shouldPreload != that.shouldPreload) return false;
        if (rotateMode != that.rotateMode) return false;
        if (closeButtonDelay != that.closeButtonDelay) return false;
        if (returnToInterstitial != that.returnToInterstitial) return false;
        if (rewardTimer != that.rewardTimer) return false;
        if (backgroundColor != that.backgroundColor) return false;
        if (shouldValidateSchema != that.shouldValidateSchema) return false;
        if (timeout != that.timeout) return false;
        if (mediaType != that.mediaType) return false;
        if (showAdTimeout != that.showAdTimeout) return false;
        if (preloadAdTimeout != that.preloadAdTimeout) return false;

        if (otherLoadingTimeout != that.otherLoadingTimeout) return false;
        // Object fields use the null-safe pattern: equal when both are null, otherwise decided by
        // the field's own equals.
        if (className != null ? !className.equals(that.className) : that.className != null) return false;
        if (vastWrapperTimeout != that.vastWrapperTimeout) return false;
        if (vastCacheTimeout != that.vastCacheTimeout) return false;
        if (maxVastFileSize != null ? !maxVastFileSize.equals(that.maxVastFileSize) : that.maxVastFileSize != null)
            return false;
        if (maxVastFileSizeCellular != null ? !maxVastFileSizeCellular.equals(that.maxVastFileSizeCellular) : that.maxVastFileSizeCellular != null)
            return false;
        if (minimumAdapterVersion != null ? !minimumAdapterVersion.equals(that.minimumAdapterVersion) : that.minimumAdapterVersion != null)
            return false;
        if (maximumAdapterVersion != null ? !maximumAdapterVersion.equals(that.maximumAdapterVersion) : that.maximumAdapterVersion != null)
            return false;
        // ArrayList.equals compares sizes and then elements pairwise in order, so the same
        // versions in a different order make two configs unequal.
        if (blacklistedAdapterVersions != null ? !blacklistedAdapterVersions.equals(that.blacklistedAdapterVersions) : that.blacklistedAdapterVersions != null)
            return false;
        if (blacklistedProviderVersions != null ? !blacklistedProviderVersions.equals(that.blacklistedProviderVersions) : that.blacklistedProviderVersions != null)
            return false;
        if (sdkVersion != null ? !sdkVersion.equals(that.sdkVersion) : that.sdkVersion != null)
            return false;
        if (baseUrl != null ? !baseUrl.equals(that.baseUrl) : that.baseUrl != null)
            return false;
        if (initDelay != that.initDelay) return false;
        if (vastCacheTimeout != that.vastCacheTimeout) return false;
        if (vastControlFadeTimeout != null ? !vastControlFadeTimeout.equals(that.vastControlFadeTimeout) : that.vastControlFadeTimeout != null)
            return false;
        if (vastOverlayText != null ? !vastOverlayText.equals(that.vastOverlayText) : that.vastOverlayText != null)
            return false;
        // HashMap.equals compares entries and ignores insertion order.
        return providerIds != null ? providerIds.equals(that.providerIds) : that.providerIds == null;

    }

    @Override
    public int hashCode() {
        // Uses the usual chain that multiplies by 31 at each step; booleans count as 1 or 0 and
        // nulls as 0.
        int result = id;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (isEnabled ? 1 : 0);
        result = 31 * result + (isFuseAd ? 1 : 0);
        result = 31 * result + (isLoggingEnabled ? 1 : 0);
        result = 31 * result + (isServerToServer ? 1 : 0);
        result = 31 * result + (isVast ? 1 : 0);
        result = 31 * result + (isVideo ? 1 : 0);
        result = 31 * result + (isRewarded ? 1 : 0);
        result = 31 * result + (shouldPreload ? 1 : 0);
        result = 31 * result + rotateMode;
        // XOR folds the long's high and low 32 bits together.
        result = 31 * result + (int) (closeButtonDelay ^ (closeButtonDelay >>> 32));
        result = 31 * result + (returnToInterstitial ? 1 : 0);
        result = 31 * result + rewardTimer;
        result = 31 * result + backgroundColor;
        result = 31 * result + (maxVastFileSize != null ? maxVastFileSize.hashCode() : 0);
        result = 31 * result + (maxVastFileSizeCellular != null ? maxVastFileSizeCellular.hashCode() : 0);
        result = 31 * result + (shouldValidateSchema ? 1 : 0);
        result = 31 * result + (minimumAdapterVersion != null ? minimumAdapterVersion.hashCode() : 0);
        result = 31 * result + (maximumAdapterVersion != null ? maximumAdapterVersion.hashCode() : 0);
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
        result = 31 * result + (blacklistedAdapterVersions != null ? blacklistedAdapterVersions.hashCode() : 0);
        result = 31 * result + (blacklistedProviderVersions != null ? blacklistedProviderVersions.hashCode() : 0);
        result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
        // Hashes every entry of the provider map, so changing that map while the object sits in a
        // hash-based collection leaves it in the wrong bucket.
        result = 31 * result + (providerIds != null ? providerIds.hashCode() : 0);
        result = 31 * result + timeout;
        result = 31 * result + mediaType;
        result = 31 * result + showAdTimeout;
        result = 31 * result + preloadAdTimeout;
        result = 31 * result + otherLoadingTimeout;
        result = 31 * result + vastCacheTimeout;
        result = 31 * result + (vastControlFadeTimeout != null ? vastControlFadeTimeout.hashCode() : 0);
        result = 31 * result + (vastOverlayText != null ? vastOverlayText.hashCode() : 0);
        result = 31 * result + vastWrapperTimeout;
        result = 31 * result + initDelay;

        return result;
    }

    @Override
    public String toString() {
        // Lists, the provider map and APIVersion values print through their own toString. Only
        // className, the two size strings and baseUrl are wrapped in single quotes.
        return "AdAdapterConfig{" +
                "id=" + id +
                ", className='" + className + '\'' +
                ", isEnabled=" + isEnabled +
                ", isFuseAd=" + isFuseAd +
                ", isLoggingEnabled=" + isLoggingEnabled +
                ", isServerToServer=" + isServerToServer +
                ", isVast=" + isVast +
                ", isVideo=" + isVideo +
                ", isRewarded=" + isRewarded +
                ", shouldPreload=" + shouldPreload +
                ", rotateMode=" + rotateMode +
                ", closeButtonDelay=" + closeButtonDelay +
                ", returnToInterstitial=" + returnToInterstitial +
                ", rewardTimer=" + rewardTimer +
                ", backgroundColor=" + backgroundColor +
                ", maxVastFileSize='" + maxVastFileSize + '\'' +
                ", maxVastFileSizeCellular='" + maxVastFileSizeCellular + '\'' +
                ", shouldValidateSchema=" + shouldValidateSchema +
                ", minimumAdapterVersion=" + minimumAdapterVersion +
                ", maximumAdapterVersion=" + maximumAdapterVersion +
                ", sdkVersion=" + sdkVersion +
                ", blacklistedAdapterVersions=" + blacklistedAdapterVersions +
                ", blacklistedProviderVersions=" + blacklistedProviderVersions +
                ", baseUrl='" + baseUrl + '\'' +
                ", providerIds=" + providerIds +
                ", timeout=" + timeout +
                ", mediaType=" + mediaType +
                ", showAdTimeout=" + showAdTimeout +
                ", preloadAdTimeout=" + preloadAdTimeout +
                ", otherLoadingTimeout=" + otherLoadingTimeout +
                ", vastCacheTimeout=" + vastCacheTimeout +
                ", vastControlFadeTimeout=" + vastControlFadeTimeout +
                ", vastOverlayText=" + vastOverlayText +
                ", vastWrapperTimeout=" + vastWrapperTimeout +
                ", initDelay=" + initDelay +
                '}';
    }
}
