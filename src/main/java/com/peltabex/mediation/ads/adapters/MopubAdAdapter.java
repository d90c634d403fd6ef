/*
 * Wraps the MoPub SDK behind NetworkWrapper for one placement, which is an interstitial or a
 * rewarded video depending on the "isRewarded" pref read at init. init picks a unit id from the
 * device type and the current orientation, then starts the SDK at most once per process; after
 * that, loadAd, isAdAvailable and displayAd are called in that order. For interstitials it keeps
 * one MoPubInterstitial per orientation, with this adapter as its listener, and turns their
 * callbacks into NetworkWrapper notifications. The SDK takes a single rewarded listener, so
 * rewarded callbacks pass through a static router that fans them out to every adapter, and each
 * adapter keeps only those for its own unit id. The initialized flag, pluginAvailable and the
 * router are static, so all instances share them.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Ad adapter that deals with interstitial ads from Mopub.
 */
public class MopubAdAdapter extends NetworkWrapper implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener {
    /**
     * Value returned by getName.
     */
    public static final String name = "Mopub";
    /**
     * Set once by the static initializer; while false, init and loadAd return at once and
     * getSdkVersion returns null.
     */
    private static boolean pluginAvailable = false;

    /**
     * One router is shared by every instance and is registered with MoPubRewardedVideos once, when
     * the SDK finishes initializing. Each adapter then sees every rewarded callback and filters it
     * by isRewarded and its own unit id.
     */
    final static MoPubRewardedVideoListenerRouter rewardedListenerRouter = new MoPubRewardedVideoListenerRouter();

    /**
     * Static, so the SDK is initialized at most once per process across all adapters. It is set
     * only when the SDK reports that it has finished, so loads before that fail in loadAd.
     */
    private static boolean initialized = false;

    /**
     * Every MoPubInterstitial this adapter owns is built here, inside setPortraitAdUnitId and
     * setLandscapeAdUnitId.
     */
    private final InterstitialFactory interstitialFactory = new InterstitialFactory();

    /**
     * Unit id of portraitInterstitial; only setPortraitAdUnitId changes it, so it always names the
     * unit the current interstitial was built for.
     */
    private String portraitAdUnitId;
    /**
     * Unit id of landscapeInterstitial; only setLandscapeAdUnitId changes it.
     */
    private String landscapeAdUnitId;
    /**
     * Chosen at the last rewarded load; every rewarded callback is compared with it, so while it
     * is null this adapter ignores them all.
     */
    private String rewardedAdUnitId;
    /**
     * Created on the first non-rewarded load that has a portrait id, and replaced whenever that id
     * changes.
     */
    private MoPubInterstitial portraitInterstitial;
    private MoPubInterstitial landscapeInterstitial;
    /**
     * Set only when show() succeeds; shown, clicked and dismissed callbacks from any other
     * interstitial are dropped.
     */
    private MoPubInterstitial lastDisplayedInterstitial;
    /**
     * Taken from the last loadAd; it stays null until the first load after SDK init, so
     * isAdAvailable returns false before then.
     */
    private Activity activity;
    /**
     * Set at init; it picks the rewarded or interstitial path everywhere and turns the other set
     * of callbacks into no-ops.
     */
    private boolean isRewarded;

    static {
        // Probing a MoPub class by name shows whether the SDK is on the classpath without linking
        // to it; if it is absent, the adapter stays inert.
        try {
            Class.forName("com.mopub.mobileads.MoPubInterstitial");
            pluginAvailable = true;
        } catch (ClassNotFoundException e) {
            pluginAvailable = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSdkVersion() {
        // A fixed version string while the SDK classes are present, null otherwise.
        return pluginAvailable ? "5.3.0" : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(@NonNull final Activity activity, @NonNull HashMap<String, String> adapterPrefs, @NonNull final GdprState gdprState) {
        if (!pluginAvailable) return;  // don't do anything if Mopub's plugin isn't available.

        // Case-sensitive: only the exact string "true" enables rewarded, so "TRUE" or a missing
        // key means interstitial.
        isRewarded = "true".equals(adapterPrefs.get("isRewarded"));
        // Boolean.parseBoolean returns false for null, so a missing "is_tablet" counts as a phone.
        boolean isTablet = Boolean.parseBoolean(adapterPrefs.get("is_tablet"));

        // Tablets read "tp"/"tl" and phones read "pp"/"pl"; for example, a tablet in portrait uses
        // "tp".
        String portraitUnitId = adapterPrefs.get(isTablet ? "tp" : "pp");
        String landscapeUnitId = adapterPrefs.get(isTablet ? "tl" : "pl");

        // Only the id for the current orientation matters here, so the other one may be missing
        // without failing init.
        String adUnitId = isPortrait(activity) ? portraitUnitId : landscapeUnitId;

        if (adUnitId == null) {
            // The failure reports all four keys, whatever the device type, so the caller can see
            // which ids are configured.
            HashMap<String, String> errorMap = new HashMap<>();
            errorMap.put("tp", adapterPrefs.get("tp"));
            errorMap.put("pp", adapterPrefs.get("pp"));
            errorMap.put("tl", adapterPrefs.get("tl"));
            errorMap.put("pl", adapterPrefs.get("pl"));

            onAdInitFailed(errorMap, null);
        } else {
            // The class lock makes adapter instances check initialized one at a time; once the SDK
            // callback has set it, later inits return early.
            synchronized (MopubAdAdapter.class) {
                // An adapter that returns here has still recorded its own isRewarded.
                if (initialized) return;

                // The SDK is configured with the unit id of whichever adapter gets here first.
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId).build();
                MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {
                        initialized = true;
                        // Consent calls made before the SDK finished were dropped by
                        // onGdprStateChanged, so the state given to init is replayed here.
                        onGdprStateChanged(gdprState);
                        // The router becomes the SDK's rewarded listener only here, after
                        // initialized has been set.
                        MoPubRewardedVideos.setRewardedVideoListener(rewardedListenerRouter);
                    }
                });
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        // Consent goes through MoPub's personal info manager; if the SDK is not initialized or the
        // manager is null, the call does nothing.
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();

        if (!initialized || manager == null) {
            return;
        }

        // NON_GDPR counts as consent granted; any other state not named here leaves MoPub's
        // consent unchanged.
        if (gdprState == GdprState.GDPR_CONSENT_GIVEN || gdprState == GdprState.NON_GDPR) {
            manager.grantConsent();
        } else if (gdprState == GdprState.GDPR_CONSENT_WITHDRAWN) {
            manager.revokeConsent();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> adapterPrefs) {
        if (!pluginAvailable) return; // don't do anything if Mopub's plugin isn't available.
        // A load before the SDK callback fails at once instead of being queued, so the caller must
        // retry later.
        if (!initialized) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR,
                    "MoPub not yet initialized"));
            return;
        }

        // This activity fixes the orientation used later by isAdAvailable and displayAd, and it is
        // passed to new interstitials.
        this.activity = activity;

        boolean isTablet = Boolean.parseBoolean(adapterPrefs.get("is_tablet"));
        String portraitAdUnitId = adapterPrefs.get(isTablet ? "tp" : "pp");
        String landscapeAdUnitId = adapterPrefs.get(isTablet ? "tl" : "pl");

        // A ready ad skips the new load, and no onAdLoaded is sent for it in that case.
        if (!isAdAvailable()) {
            if (isRewarded) {
                loadRewarded(portraitAdUnitId, landscapeAdUnitId);
            } else {
                loadNonRewarded(portraitAdUnitId, landscapeAdUnitId);
            }
        }
    }

    private void loadRewarded(String portraitAdUnitId, String landscapeAdUnitId) {
        // The router keeps a set, so adding this adapter on every load registers it only once.
        rewardedListenerRouter.addListener(this);

        // Orientation is read at load time, so rotating afterwards does not change the unit id
        // until the next load.
        this.rewardedAdUnitId = isPortrait(activity) ? portraitAdUnitId : landscapeAdUnitId;

        if (rewardedAdUnitId == null) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS,
                    "rewardedAdUnitId not found"));
        } else {
            MoPubRewardedVideos.loadRewardedVideo(rewardedAdUnitId);
        }
    }

    /**
     * Both orientations are prepared when their ids are present, but only the current one loads;
     * for example, a phone in landscape with "pp" and "pl" set creates two interstitials and loads
     * the "pl" one.
     */
    private void loadNonRewarded(String portraitAdUnitId, String landscapeAdUnitId) {
        if (portraitAdUnitId != null && !portraitAdUnitId.equals(this.portraitAdUnitId)) {
            this.setPortraitAdUnitId(portraitAdUnitId, activity);
        }

        if (landscapeAdUnitId != null && !landscapeAdUnitId.equals(this.landscapeAdUnitId)) {
            this.setLandscapeAdUnitId(landscapeAdUnitId, activity);
        }

        boolean isPortrait = isPortrait(activity);

        // If the current orientation's interstitial was never created (its id missing or empty),
        // nothing is loaded and no callback is sent.
        if (isPortrait && portraitInterstitial != null) {
            portraitInterstitial.load();
        } else if (!isPortrait && landscapeInterstitial != null) {
            landscapeInterstitial.load();
        }
    }

    /**
     * Replaces the portrait interstitial when the id changes; an empty id or a null activity
     * leaves the existing one in place.
     */
    private void setPortraitAdUnitId(@Nullable String adUnitId, @Nullable Activity activity)
            throws IllegalArgumentException {
        // Only update the adUnitId if the new value is non-null and activity is valid.
        if (adUnitId != null && !adUnitId.equals("") && activity != null &&
                !adUnitId.equals(portraitAdUnitId)) {

            log("Setting portrait adunit id: " + adUnitId + "; " +
                    "Previous adunit id: " + portraitAdUnitId);

            portraitAdUnitId = adUnitId;

            if (portraitInterstitial != null) {
                // The old instance is destroyed before the field is overwritten, because after
                // that nothing here refers to it.
                portraitInterstitial.destroy();
            }

            portraitInterstitial = interstitialFactory.createInterstitial(portraitAdUnitId, activity);
            // Registering this adapter sends the new instance's callbacks to the onInterstitial
            // methods below.
            portraitInterstitial.setInterstitialAdListener(this);

            log("Created new portrait interstitial with adunit: " + portraitAdUnitId + " | " +
                    portraitInterstitial.hashCode());
        }
    }

    /**
     * Mirrors setPortraitAdUnitId for the landscape interstitial and its id.
     */
    private void setLandscapeAdUnitId(@Nullable String adUnitId, @Nullable Activity activity)
            throws IllegalArgumentException {
        // Only update the adUnitId if the new value is non-null and activity is valid.
        if (adUnitId != null && !adUnitId.equals("") && activity != null &&
                !adUnitId.equals(landscapeAdUnitId)) {

            log("Setting landscape adunit id: " + adUnitId + "; " +
                    "Previous adunit id: " + landscapeAdUnitId);

            landscapeAdUnitId = adUnitId;

            if (landscapeInterstitial != null) {
                landscapeInterstitial.destroy();
            }

            landscapeInterstitial = interstitialFactory.createInterstitial(landscapeAdUnitId, activity);
            landscapeInterstitial.setInterstitialAdListener(this);

            log("Created new landscape interstitial with adunit: " + landscapeAdUnitId + " | " +
                    landscapeInterstitial.hashCode());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdAvailable() {
        boolean ready = false;

        // Before the first loadAd or before SDK init, this returns false without asking the SDK.
        if (activity != null && initialized) {
            if (isRewarded) {
                if (rewardedAdUnitId != null
                        && MoPubRewardedVideos.hasRewardedVideo(rewardedAdUnitId)) {
                    ready = true;
                }
            } else {
                // Only the current orientation is checked; for example, an ad loaded in portrait
                // reports not ready after a rotation unless the landscape one is loaded too.
                boolean isPortrait = isPortrait(activity);

                if (isPortrait && portraitInterstitial != null) {
                    ready = portraitInterstitial.isReady();
                } else if (!isPortrait && landscapeInterstitial != null) {
                    ready = landscapeInterstitial.isReady();
                }

                log("Checking ready status for " + (isPortrait ? "Portrait" : "Landscape") + ": " +
                        (ready ? "Ready" : "Not Ready"));
            }
        }

        return ready;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void displayAd() {
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
            return;
        }

        if (isRewarded) {
            // The outcome comes back through the router, as onRewardedVideoStarted or
            // onRewardedVideoPlaybackError.
            MoPubRewardedVideos.showRewardedVideo(rewardedAdUnitId);
        } else {
            // isAdAvailable has just found this orientation's interstitial ready, so it is
            // non-null here.
            MoPubInterstitial interstitial = isPortrait(activity) ? portraitInterstitial : landscapeInterstitial;

            if (interstitial.show()) {
                // Recording it only on success lets the later callbacks match this instance.
                lastDisplayedInterstitial = interstitial;
            } else {
                onAdFailedToDisplay();
            }
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // onInterstitialLoaded does not compare instances, so a load from either orientation
        // reports onAdLoaded.
        if (!isRewarded) {
            onAdLoaded();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // Maps MoPub codes to three error types, with the code's ordinal and name in the message;
        // rewarded failures also come through here with a null interstitial, so the interstitial
        // argument is never read.
        AdapterLoadError loadError;

        switch (errorCode) {
            case NETWORK_TIMEOUT:
                loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_TIMED_OUT,
                        String.format(Locale.US, "onInterstitialFailed MoPubErrorCode (%d) %s",
                                errorCode.ordinal(), errorCode.name()));
                break;

            // These five codes count as no fill.
            case VIDEO_NOT_AVAILABLE:
            case NO_FILL:
            case NETWORK_NO_FILL:
            case EXPIRED:
            case WARMUP:
                loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL,
                        String.format(Locale.US, "onInterstitialFailed MoPubErrorCode (%d) %s",
                                errorCode.ordinal(), errorCode.name()));
                break;

            // Any other code counts as an adapter error.
            default:
                loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR,
                        String.format(Locale.US, "onInterstitialFailed MoPubErrorCode (%d) %s",
                                errorCode.ordinal(), errorCode.name()));
        }
        onAdFailedToLoad(loadError);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        if (!isRewarded) {
            if (interstitial != lastDisplayedInterstitial) return;

            onAdDisplayed();
        }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        if (!isRewarded) {
            if (interstitial != lastDisplayedInterstitial) return;

            onAdClicked();
        }
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        if (!isRewarded) {
            if (interstitial != lastDisplayedInterstitial) return;

            // Dismissal is reported as completed first and then closed.
            onAdCompleted();
            onAdClosed();
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
        // The router delivers every unit's callbacks, so anything for another unit, or reaching an
        // interstitial adapter, is dropped.
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) return;

        // The SDK is asked again before onAdLoaded is reported.
        if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
            onAdLoaded();
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) return;

        // Reuses the interstitial error mapping.
        onInterstitialFailed(null, errorCode);
    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId) {
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) return;

        onAdDisplayed();
    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) return;

        onAdFailedToDisplay();
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId) {
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) return;

        onAdClicked();
    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId) {
        if (!isRewarded || !adUnitId.equals(rewardedAdUnitId)) return;

        // Each close reports a skip and then onAdClosed; a full view is reported separately, in
        // onRewardedVideoCompleted.
        onAdSkipped();
        onAdClosed();
    }

    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
        // Completion and reward go only to adapters whose unit id is in the completed set, which
        // may name several ids.
        if (!isRewarded || !adUnitIds.contains(rewardedAdUnitId)) return;

        onAdCompleted();
        // This no-argument call is NetworkWrapper's reward notification, not the listener
        // overload.
        onRewardedVideoCompleted();
    }

    /**
     * Listener router enables us to have multiple Mopub Rewarded Video Adapters. Each listener will
     * receive every callback, we add logic to the Mopub Adapters to only use the relevant callbacks.
     */
    private static class MoPubRewardedVideoListenerRouter implements MoPubRewardedVideoListener {
        @NonNull
        HashSet<MoPubRewardedVideoListener> listeners = new HashSet<>();

        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId,
                                               @NonNull MoPubErrorCode errorCode) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoLoadFailure(adUnitId, errorCode);
            }
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoStarted(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId,
                                                 @NonNull MoPubErrorCode errorCode) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoPlaybackError(adUnitId, errorCode);
            }
        }

        @Override
        public void onRewardedVideoClicked(@NonNull String adUnitId) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoClicked(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoClosed(@NonNull String adUnitId) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoClosed(adUnitId);
            }
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds,
                                             @NonNull MoPubReward reward) {
            for (MoPubRewardedVideoListener listener : listeners) {
                listener.onRewardedVideoCompleted(adUnitIds, reward);
            }
        }

        /**
         * Only adapters can be added, and the set ignores repeated adds.
         */
        public void addListener(MopubAdAdapter adAdapter) {
            this.listeners.add(adAdapter);
        }
    }

    /**
     * Factory class for creating MoPubInterstitials
     */
    public static class InterstitialFactory {
        public MoPubInterstitial createInterstitial(String adUnitId, Activity activity) {
            // Returns a new, unloaded instance on each call.
            return new MoPubInterstitial(activity, adUnitId);
        }
    }
}
