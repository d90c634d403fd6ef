/*
 * Connects one ad network wrapper to the mediation layer. It lets init and load go ahead only when
 * an activity is available and the network accepts the current GDPR state. It holds the key/value
 * parameters passed to the network and tracks whether the ad body has been consumed or has
 * expired. Network callbacks arrive through the NetworkWrapper.Listener methods, are logged, and
 * are passed to whichever load, display, init or debug listener is set. The load method starts
 * init on demand, display needs isAdAvailable to be true (which needs init first), and
 * updateParameters clears the consumed and expired flags so the adapter can load again.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.adapters.NetworkWrapper;
import com.peltabex.mediation.ads.adapters.NetworkWrapperFuseInternal;
import com.peltabex.mediation.ads.adapters.OfferBasedNetworkWrapper;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.gdpr.GdprManager;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;

/**
 * Wraps a single network and forwards its callbacks to the registered listeners.
 */
public class AdAdapter implements NetworkWrapper.Listener {
    /**
     * Used by load when consent is still Undefined or GDPR_PENDING_CONSENT and the network refuses
     * to start.
     */
    private static final String INIT_ERROR_GDPR_BLOCKED = "Adapter cannot initialize or load due to GDPR Consent State";
    /**
     * Used by load for any other GDPR state the network refuses.
     */
    private static final String INIT_ERROR_NOT_GDPR_COMPATIBLE = "Adapter is not GDPR compatible";
    private static final String INIT_ERROR_NO_ACTIVITY = "No appropriate activity is currently known";

    /**
     * Receives init failures that the network reports through onAdInitFailed; set with
     * setInitListener.
     */
    public interface InitListener {
        /**
         * Called on init failure
         */
        void onAdInitFailed(AdapterInitError error);
    }

    /**
     * Called once per successful display call with this adapter's identifier, right after the
     * network is asked to show the ad and the body is marked consumed.
     */
    public interface AdBodyListener {
        /**
         * Broadcasts out when the ad content has been consumed
         */
        void onContentConsumed(AdAdapterIdentifier adAdapterIdentifier);
    }

    /**
     * Fires at most once, because initNetwork clears this listener after its first call, even if
     * init then stops for lack of an activity or because of GDPR.
     */
    public interface DebugListener {
        /**
         *  Broadcast out when the SDK wishes to initialize this adapter
         * @param adapter
         */
        void onAdapterWillInitialize(@NonNull AdAdapter adapter);
    }

    /**
     * Gets both the early failures raised inside load and the network's own load callbacks.
     */
    public interface LoadListener {
        /**
         * Called on load success
         */
        void onAdLoaded(@NonNull AdAdapter adapter);

        /**
         * Called on load failure.
         * @param errorReason
         */
        void onAdFailedToLoad(@NonNull AdAdapter adapter, @NonNull AdapterLoadError errorReason);

        /**
         * Called on vast error
         */
        void onVastError(@NonNull AdAdapter adapter, int errorCode);
    }

    /**
     * Set by display only after the availability check passes, then receives every display-time
     * callback from the network.
     */
    public interface DisplayListener {
        /**
         * Called on display success
         */
        void onAdDisplayed(AdAdapter adapter);

        /**
         * Called on a display error while showing an ad. If a display is attempted a DisplayListener is expected even if
         * isAdAvailable has returned true.
         * @param adapter
         * @param error            the reason the display failed
         */
        void onAdFailedToDisplay(AdAdapter adapter, AdDisplayError error);

        /**
         * Called when the ad is closed by the end user.
         */
        void onAdClosed(AdAdapter adapter);

        /**
         * Called when the end user skips the ad. Can be returned after {@link #onAdDisplayed(AdAdapter)}
         */
        void onAdSkipped(AdAdapter adapter);

        /**
         * Called when the end user has interacted with the ad
         */
        void onAdClicked(AdAdapter adapter);

        /**
         * Called when the end user has viewed the ad in the entirety.
         */
        void onAdCompleted(AdAdapter adapter);

        /**
         * Called when a rewarded video ad is completed.
         */
        void onRewardedVideoCompleted(AdAdapter adapter);

        /**
         * Called when a vast error happens.
         */
        void onVastError(AdAdapter adapter, int errorCode);

        /**
         * Called when vast replay
         */
        void onVastReplay(AdAdapter adapter);

        /**
         * Called when vast skip
         */
        void onVastSkip(AdAdapter adapter);

        /**
         * Called when vast progress is reported
         */
        void onVastProgress(AdAdapter adapter, int progress);

        /**
         * Called when an offer is displayed
         */
        void onOfferDisplayed (Offer offer);

        /**
         * Called when an offer has been rejected by the user.
         */
        void onOfferRejected();

        /**
         * Called when an offer has been accepted by the user.
         */
        void onOfferAccepted();

        /**
         * Called when an interactive ad requests an url open that isn't a standard %%CLICK_URL_UNESC%% clickthrough
         * @param url the raw url without escapement.
         */
        void onOpenMRaidUrl (@NonNull String url);

        /**
         * Called when the interactive ad asks for this beacon to be sent out
         * @param url the final url minus any macros to send out
         */
        void sendRequestToBeacon(@NonNull String url);

        /**
         * Called when the interactive ad asks for this click url to be sent out
         * @param uri the final url minus any macros to send out. returns true if consumed
         */
        boolean openClickthrough(@NonNull Uri uri);
    }

    /** GDPR status manager */
    @NonNull
    private final GdprManager gdprManager;

    /**
     * Replaced on each load call and kept afterwards, so later VAST errors also reach it.
     */
    @Nullable
    private LoadListener loadListener;
    /**
     * Stays null until the first display call whose availability check passes.
     */
    @Nullable
    private DisplayListener displayListener;
    @Nullable
    private InitListener initListener;
    @Nullable
    private AdBodyListener adBodyListener;
    /**
     * Cleared by initNetwork after it is notified once.
     */
    @Nullable
    private DebugListener debugListener;

    private final ActivityProvider activityProvider;

    private final AdAdapterConfig config;
    private final NetworkWrapper network;

    @NonNull
    private final AdAdapterIdentifier id;

    private Activity activity;

    /**
     * Map handed to the network on init and load, built from the config's network params plus
     * is_tablet and rebuilt by updateParameters.
     */
    private HashMap<String, String> parameters;
    /**
     * Set by display and setIsConsumed, cleared by updateParameters, and only counted when the
     * network tracks ad bodies.
     */
    private boolean mraidAdConsumed = false;
    private boolean mIsTablet = false;
    /**
     * Becomes true just before network.init is called and is never reset, so the network is
     * initialized at most once per adapter.
     */
    private boolean initialized = false;
    private int initDelay;
    /**
     * Set by setContentExpired and cleared by updateParameters; like the consumed flag, it only
     * counts when the network tracks ad bodies.
     */
    private boolean isExpired;

    private final String tag;
    private final int mediaType;

    ///////////////////////////////////////////////////////////////
    //Ad Adapter itself
    ///////////////////////////////////////////////////////////////
    AdAdapter() {
        // Gives every final field a fixed value and leaves config, network, activityProvider and
        // gdprManager null; the parameter map is not built.
        this.id = new AdAdapterIdentifier(1, null);
        this.config = null;
        this.network = null;
        this.tag = null;
        this.showAdTimeout = 1;
        this.preloadAdTimeout = 1;
        this.otherLoadingTimeout = 1;
        this.activityProvider = null;
        this.mediaType = 1;
        this.gdprManager = null;
    }

    /**
     * Same as the five-argument constructor with no network ID.
     */
    public AdAdapter(@NonNull AdAdapterConfig config, @NonNull NetworkWrapper network, @NonNull ActivityProvider activityProvider, @NonNull GdprManager gdprManager) {
        this(config, network, activityProvider, gdprManager, null);
    }

    /**
     * Builds the identifier from the config id and the optional network ID, and copies the
     * timeouts, media type and init delay from the config.
     */
    public AdAdapter(@NonNull AdAdapterConfig config, @NonNull NetworkWrapper network, @NonNull ActivityProvider activityProvider, @NonNull GdprManager gdprManager, @Nullable Integer networkID) {
        this.gdprManager = gdprManager;
        this.activityProvider = activityProvider;
        this.id = new AdAdapterIdentifier(config.getId(), networkID);
        this.config = config;
        // Must come after config is assigned, because getBaseParameters reads the config's network
        // params; mIsTablet is still false here, so is_tablet starts as "false".
        this.parameters = getBaseParameters();
        this.network = network;
        // From here on, the network's callbacks arrive at this adapter's Listener methods.
        this.network.setListener(this);
        tag = "AdAdapter-" + this.network.getName();

        this.showAdTimeout = config.showAdTimeout;
        this.preloadAdTimeout = config.preloadAdTimeout;
        this.otherLoadingTimeout = config.otherLoadingTimeout;
        this.mediaType = config.mediaType;
        this.initDelay = config.initDelay;
        this.isExpired = false;
    }

    /**
     * Timeouts chosen by getTimeoutForLoadReason; the config supplies their values.
     */
    private final int showAdTimeout;
    private final int preloadAdTimeout;
    private final int otherLoadingTimeout;

    /**
     * Initializes the adapter itself, if it has not been inited already.
     */
    public void initNetwork() {
        if (this.initialized == false) {

            // The debug listener is told before the activity and GDPR checks, so it hears about
            // the attempt even when this call does not initialize.
            if (debugListener != null) {
                debugListener.onAdapterWillInitialize(this);
                debugListener = null;
            }

            // With no activity, the method returns without setting initialized, so a later call
            // tries again.
            Activity activity = this.activityProvider.get();
            if (activity == null) {
                FuseLog.w(tag, "Could not init as no valid activity found");
                return;
            }

            GdprState gdprState = gdprManager.getGdprState();
            // A refusal here also leaves initialized false; load checks the same condition earlier
            // and reports it as a GDPR error.
            if (!network.isAllowedToInitialize(gdprState)) {
                FuseLog.w(tag, "Not allowed to initialize currently due to GDPR");
                return;
            }

            // Set before the network's init call, so a nested initNetwork made during that call
            // returns at once.
            initialized = true;
            this.network.init(activity, this.parameters, gdprManager.getGdprState());

            FuseLog.i(tag, "Initialized network " + getName() + " version:" + getSdkVersion());
        }
    }
    public boolean isRewarded() {
        return config.isRewarded;
    }

    /**
     * Show and Preload each have their own timeout, and every other LoadReason shares
     * otherLoadingTimeout; for example, with showAdTimeout 10, a Show load gets 10.
     */
    public int getTimeoutForLoadReason(LoadReason loadReason) {
        switch (loadReason) {
            case Show:
                return showAdTimeout;
            case Preload:
                return preloadAdTimeout;
            default:
                return otherLoadingTimeout;
        }
    }

    public void resumedAfterAdDisplay() {
        network.resumedAfterAdDisplay();
    }

    /**
     * Attempts to load an ad, without showing it.
     * @param loadListener called for asynchronous callbacks.  No single instance should attempt two loads
     */
    public void load(@NonNull LoadListener loadListener, @NonNull AdZone adZone) {
        // Stored first so that the early failures below, which go through onAdFailedToLoad, reach
        // this listener.
        this.loadListener  = loadListener;

        Activity activity = activityProvider.get();
        if (activity == null) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_ACTIVITY,"AdAdapter.load() activity is null"));
            return;
        }

        GdprState gdprState = gdprManager.getGdprState();

        // Checks run in order: activity, GDPR, init, expiry, consumed; each failure reports a
        // typed error and stops the load.
        if (!network.isAllowedToInitialize(gdprState)) {
            FuseLog.w(tag, "Ad load/init blocked due to GDPR");
            String errorMessage;
            // Only Undefined and GDPR_PENDING_CONSENT get the consent-state message; every other
            // refused state gets the not-compatible message, both under PROVIDER_GDPR_BLOCKED.
            if (gdprState == GdprState.Undefined || gdprState == GdprState.GDPR_PENDING_CONSENT) {
                errorMessage = INIT_ERROR_GDPR_BLOCKED;
            } else {
                errorMessage = INIT_ERROR_NOT_GDPR_COMPATIBLE;
            }
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_GDPR_BLOCKED,errorMessage));
            return;
        }

        // Does nothing if already initialized; if it returns early for a missing activity or GDPR
        // refusal, initialized stays false and the check below fails the load.
        initNetwork();
        if (initialized == false) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INIT_ERROR, "Adapter not initialized for unknown reason."));
            return;
        }

        // Offer-based networks skip the consumed check but not the expiry check, and they load
        // with the zone's IAP and virtual goods offer objects.
        boolean offerBased = this.network instanceof OfferBasedNetworkWrapper;
        // The expiry check and the consumed check below only take effect when the network tracks
        // ad bodies; otherwise both read as false.
        if(this.isExpired()) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_AD_EXPIRED, "AdAdapter.load() parameters have expired"));
            FuseLog.d(this.tag, "Tried to load but ad parameters have expired");
            return;
        }
        // A body already shown is reported as PROVIDER_NO_FILL; updateParameters clears the flag
        // so a later load can go through.
        if(this.shouldTrackAdBodies() && this.mraidAdConsumed && !offerBased) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL, "AdAdapter.load() parameters have been consumed"));
            FuseLog.d(this.tag, "Tried to load but ad parameters have been consumed");
            return;
        }

        //offer based placements need offer objects for load
        if( offerBased ) {
            ((OfferBasedNetworkWrapper)this.network).loadAd(activity, this.parameters, adZone.IAPOfferObject, adZone.virtualGoodsOfferObject );
        } else {
            this.network.loadAd(activity, this.parameters);
        }
    }

    /**
     * If this ad full body will be consumed by content.  Useful for knowing when to discard the full content
     * @param isConsumed
     */
    public void setIsConsumed(boolean isConsumed) {
        // Writes the flag unconditionally; it is only honoured when read through isConsumed.
        this.mraidAdConsumed = isConsumed;
    }


    /**
     * If ad full body is already consumed so another one should be fetched
     * @return true if consumed
     */
    public boolean isConsumed() {
        if (shouldTrackAdBodies()) {
            return this.mraidAdConsumed;
        } else {
            return false;
        }
    }

    /**
     * Sets the flag to show that this adapter full body has expired.
     */
    public void setContentExpired() {
        this.isExpired = true;
    }

    /**
     * Gets the expired flag of this AdAdapter
     */
    public boolean isExpired() {
        if (shouldTrackAdBodies()) {
            return this.isExpired;
        } else {
            return false;
        }
    }

    /**
     * Can only be true for a NetworkWrapperFuseInternal network that tracks bodies, is initialized
     * and has no ad ready; then it is true if the body is expired, consumed, or the network
     * rejects the current parameters. For example, with the network tracking bodies and no ad
     * ready, neither expired nor consumed, and verifyParameters returning false, the result is
     * true.
     */
    public boolean mraidAdNeedsNewParameters() {
        if( !(network instanceof NetworkWrapperFuseInternal) )
            return false;

        NetworkWrapperFuseInternal fuseInternal = (NetworkWrapperFuseInternal)network;

        if (!shouldTrackAdBodies() || !initialized || network.isAdAvailable()) {
            return false;
        }
        return (isExpired() || isConsumed() || !fuseInternal.verifyParameters(parameters));
    }

    /**
     * Display the ad for this network.
     * @param displayListener for this impending display.  Must not be null
     */
    public void display(@NonNull final AdZone adZone, @NonNull final Activity activity, @NonNull final DisplayListener displayListener) {
        // Checked at runtime because the @NonNull annotation does not stop a null argument.
        if( displayListener == null) {
            throw new IllegalArgumentException("displayListener can not be null");
        }

        // On failure the passed listener is called directly and the displayListener field is left
        // unchanged, so any later network callbacks still go to the previous listener.
        if (!isAdAvailable(adZone)) {
            displayListener.onAdFailedToDisplay(this, AdDisplayError.NetworkError);
            FuseLog.public_w(tag, "Display requested for network : " + network.toString() + " which is not reporting ad available.  This shouldn't happen and will almost certainly fail to display");
            return;
        }

        // Set before displayAd so callbacks fired during that call reach this listener.
        this.displayListener = displayListener;

        this.network.displayAd();
        // Marked consumed as soon as the network is asked to show, without waiting for
        // onAdDisplayed.
        this.mraidAdConsumed = true;
        if( this.adBodyListener != null )
            this.adBodyListener.onContentConsumed( this.id );
    }

    /**
     * Rebuilds the map in this order: base params (with the latest setIsTablet value), then
     * values, which can override base keys, then each beacon under a "beacon-" key, then the end
     * card script. For example, a beacon "start" becomes "beacon-start". Clearing both flags lets
     * the adapter load again.
     */
    public void updateParameters( @NonNull AdAdapterParameters adAdapterParameters ) {
        this.isExpired = false;
        parameters = getBaseParameters();
        parameters.putAll( adAdapterParameters.values);
        for (String beaconKey : adAdapterParameters.beacons.keySet()) {
            parameters.put("beacon-" + beaconKey, adAdapterParameters.beacons.get(beaconKey));
        }

        // Only the end card's "script" entry is copied, as endcard_script; if it is missing, that
        // key is absent from the new map.
        String endCardScriptToUpdate = adAdapterParameters.endCard.get("script");
        if (endCardScriptToUpdate != null) {
            parameters.put("endcard_script", endCardScriptToUpdate);
        }
        this.mraidAdConsumed = false;
    }

    /**
     * returns the params assigned to this adapter.
     */
    public HashMap<String, String> getParameters() {
        // Returns the live map rather than a copy, so changes made by callers reach the next init
        // or load.
        return parameters;
    }

    @Override
    public String toString() {
        // Formatted as the identifier in parentheses followed by the network name.
        return "(" + this.id + ") " + this.network.getName();
    }

    /**
     * Always false before init. Offer-based networks ignore the consumed flag and check the zone's
     * offer objects; other networks need the body to be neither expired nor consumed and the
     * network to report an ad.
     */
    public boolean isAdAvailable(@NonNull final AdZone adZone) {
        if(initialized == false)
            return false;

        if( this.network instanceof OfferBasedNetworkWrapper) {
            return !this.isExpired() &&
                    ((OfferBasedNetworkWrapper) this.network).isAdAvailable(adZone.IAPOfferObject, adZone.virtualGoodsOfferObject);
        } else {
            return !this.isExpired() && !this.isConsumed() && this.network.isAdAvailable();
        }
    }

    @Nullable
    public Integer getAssetId() {
        // A missing key gives null, and so does a value that does not parse as an int, since the
        // exception is swallowed.
        try {
            String assetId = parameters.get("asset_id");
            if (assetId != null) {
                return Integer.parseInt(assetId);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Nullable
    public Integer getCampaignId() {
        try {
            // A network that overrides the campaign ID takes precedence over the campaign_id
            // parameter; any exception on either path returns null.
            if (network.overrideCampaignId()) {
                return network.getCampaignId();
            }
            String campaignId = parameters.get("campaign_id");
            if (campaignId != null) {
                return  Integer.parseInt(campaignId);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public int getMediaType() {
        return this.mediaType;
    }

    public boolean isVideo() {
        return this.config.isVideo;
    }

    @NonNull
    public String getName() {
        return this.network.getName();
    }

    @Nullable
    public String getSdkVersion() {
        return this.network.getSdkVersion();
    }


    /**
     * Written into the current map and kept in mIsTablet, so getBaseParameters carries it into
     * later rebuilds.
     */
    public void setIsTablet(boolean isTablet) {
        this.mIsTablet = isTablet;
        parameters.put("is_tablet", String.valueOf(isTablet));
    }

    public boolean isTablet() {
        return this.mIsTablet;
    }

    /**
     * Decides whether the consumed and expired flags count anywhere in this class.
     */
    public boolean shouldTrackAdBodies() {
        return this.network.shouldTrackAdBodies();
    }

    /**
     * Starts from a new HashMap holding the config's network params, then sets is_tablet,
     * replacing any is_tablet entry from the config.
     */
    public HashMap<String, String> getBaseParameters() {
        HashMap<String, String> params = new HashMap<String, String>(this.config.getNetworkParams());
        params.put("is_tablet", String.valueOf(isTablet()));
        return params;
    }

    public int getInitDelay() {
        return this.initDelay;
    }

    @Override
    public void onAdInitFailed(AdapterInitError adapterError) {
        FuseLog.v(tag, "Ad Init Failed");

        if (initListener != null) {
            initListener.onAdInitFailed(adapterError);
        }
    }

    /**
     * Forwarded only to the network; an adapter refused earlier rechecks the state on its next
     * initNetwork or load.
     */
    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        network.onGdprStateChanged(gdprState);
    }

    public void setInitListener(@Nullable InitListener initListener) {
        this.initListener = initListener;
    }

    public void setAdBodyListener(AdBodyListener adBodyListener) {
        this.adBodyListener = adBodyListener;
    }

    public void setDebugListener(@Nullable DebugListener debugListener) {
        this.debugListener = debugListener;
    }

    @Override
    public void onAdLoaded() {
        FuseLog.v(tag, "Ad Cached");
        if (loadListener != null) {
            loadListener.onAdLoaded(this);
        }
    }

    @Override
    public void onAdFailedToLoad(AdapterLoadError error) {
        FuseLog.v(tag, "Ad Failed To Load: " + error.type.name());
        if (loadListener != null) {
            loadListener.onAdFailedToLoad(this, error);
        }
    }

    @Override
    public void onAdDisplayed() {
        FuseLog.v(tag, "Ad Displayed");
        if (displayListener != null) {
            displayListener.onAdDisplayed(this);
        }
    }

    @Override
    public void onAdFailedToDisplay() {
        FuseLog.v(tag, "Ad Failed To Display");
        if (displayListener != null) {
            displayListener.onAdFailedToDisplay(this, AdDisplayError.UnexpectedError);
        }
    }

    @Override
    public void onAdSkipped() {
        FuseLog.v(tag, "Ad Skipped");
        if (displayListener != null) {
            displayListener.onAdSkipped(this);
        }
    }

    @Override
    public void onAdClicked() {
        FuseLog.v(tag, "Ad Clicked");
        if (displayListener != null) {
            displayListener.onAdClicked(this);
        }
    }

    @Override
    public void onAdCompleted() {
        FuseLog.v(tag, "Ad Completed");
        if (displayListener != null) {
            displayListener.onAdCompleted(this);
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        FuseLog.v(tag, "Ad Rewarded Completed");
        if (displayListener != null) {
            displayListener.onRewardedVideoCompleted(this);
        }
    }



    @Override
    public void onAdClosed() {
        FuseLog.v(tag, "Ad Closed");
        if (displayListener != null) {
            displayListener.onAdClosed(this);
        }
    }

    @Override
    public void onVastError(int errorCode) {
        FuseLog.v(tag, "Vast Error: "+errorCode);
        if (displayListener != null) {
            displayListener.onVastError(this, errorCode);
        }
        if (loadListener != null) {
            loadListener.onVastError(this, errorCode);
        }
    }

    @Override
    public void onVastReplay() {
        FuseLog.v(tag, "Vast Replay");
        if (displayListener != null) {
            displayListener.onVastReplay(this);
        }
    }

    @Override
    public void onVastSkip() {
        FuseLog.v(tag, "Vast Skip");
        if (displayListener != null) {
            displayListener.onVastSkip(this);
        }
    }

    @Override
    public void onVastProgress(int progressTimeMS) {
        FuseLog.v(tag, "Vast Progress");
        if (displayListener != null) {
            displayListener.onVastProgress(this, progressTimeMS);
        }
    }

    @Override
    public void onOfferDisplayed(Offer offer) {
        FuseLog.v(tag, "Offer Displayed");
        if (displayListener != null) {
            displayListener.onOfferDisplayed(offer);
        }
    }
    @Override
    public void onOfferRejected() {
        FuseLog.v(tag, "Offer Rejected");
        if (displayListener != null) {
            displayListener.onOfferRejected();
        }
    }

    @Override
    public void onOfferAccepted() {
        FuseLog.v(tag, "Offer Accepted");
        if (displayListener != null) {
            displayListener.onOfferAccepted();
        }
    }

    @Override
    public boolean openClickthrough(@NonNull Uri uri) {
        return displayListener.openClickthrough(uri);
    }

    @Override
    public void onOpenMRaidUrl(String uri) {
        FuseLog.v(tag, "Mraid URL open: " + uri);
        if (this.displayListener != null) {
            displayListener.onOpenMRaidUrl(uri);
        }
    }

    @Override
    public void sendRequestToBeacon(@NonNull String uri) {
        FuseLog.v(tag, "Sending beacon: " + uri);
        if (this.displayListener != null) {
            displayListener.sendRequestToBeacon(uri);
        }
    }

    @Override
    public AdAdapterIdentifier getIdentifier() {
        return this.id;
    }

    @Override
    public int getNetworkID() {
        return this.id.adapterId;
    }

    @NonNull
    public AdAdapterIdentifier getID() {
        return id;
    }
}
