/*
 * Wraps the AdColony SDK as a NetworkWrapper. init configures the SDK once per class load with the
 * app id, zone list and consent options. loadAd requests an interstitial for one zone, and
 * displayAd shows the cached ad once. Results come back through NetworkWrapper callbacks: load
 * outcomes from loadAd and the interstitial listener, display, click and close from that listener,
 * and reward completion from the reward listener set before a rewarded show. A static class lookup
 * sets pluginAvailable, and init and getSdkVersion do nothing without it.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.HashMap;
import java.util.Locale;

/**
 * A NetworkWrapper for displaying AdColony interstitials.
 */
public class AdColonyAdAdapter extends NetworkWrapper implements AdColonyRewardListener {
    private static final String TAG = "AdColonyAdAdapter";

    /**
     * Set only by the init call that configures the SDK.
     */
    private String appId;
    private String allZoneIds;
    private String adColonyZone;
    private AdColonyInterstitial ad;
    private boolean isRewarded;

    public static final String name = "AdColony";

    public static boolean pluginAvailable;

    /**
     * Static, so the configure in init runs once for all instances rather than once per instance.
     */
    private static boolean networkInitialized;

    /** Keep last activity for changes in gdpr state */
    private Activity lastActivity;

    private static AdColonyAdAdapter rewardedInstance;

    static {
        // A missing SDK class is an expected case that only disables the adapter, not an error.
        try {
            Class.forName("com.adcolony.sdk.AdColony");
            pluginAvailable = true;
        } catch (ClassNotFoundException e) {
            pluginAvailable = false;
        }
    }


    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> params, @NonNull GdprState gdprState) {
        if (!pluginAvailable) {
            return;
        }
        lastActivity = activity;
        // A missing or non-"true" value parses as false.
        isRewarded = Boolean.parseBoolean(params.get("isRewarded"));
        // Configure AdColony
        if (!networkInitialized) {
            // Set before configuring, so a failed configure is reported but not retried by later
            // init calls.
            networkInitialized = true;
            allZoneIds = params.get("adcolony_zone_ids");
            appId = params.get("adcolony_app_id");

            AdColonyAppOptions options = new AdColonyAppOptions();
            options.setOriginStore("google");

            // Consent given or outside GDPR clears the three privacy options, withdrawn consent
            // sets them, and any other state leaves the SDK's defaults.
            if (gdprState == GdprState.GDPR_CONSENT_GIVEN || gdprState == GdprState.NON_GDPR) {
                options.setOption("forget_device", false);
                options.setOption("disable_processing", false);
                options.setOption("disable_storage", false);
            } else if (gdprState == GdprState.GDPR_CONSENT_WITHDRAWN) {
                options.setOption("forget_device", true);
                options.setOption("disable_processing", true);
                options.setOption("disable_storage", true);
            }


            boolean result = false;
            // Missing ids skip configure and are reported as an init failure, null values
            // included.
            if (allZoneIds != null && appId != null) {
                result = AdColony.configure(activity, options, appId, allZoneIds.split(","));
            }

            if (!result) {
                HashMap<String, String> data = new HashMap<>();
                data.put("adcolony_zone_ids", allZoneIds);
                data.put("adcolony_app_id", appId);
                onAdInitFailed(data, null);
            }
        }
    }

    @Override
    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        // Unlike init, every state other than consent given or non-GDPR turns the privacy options
        // on.
        boolean forget = !(gdprState == GdprState.GDPR_CONSENT_GIVEN || gdprState == GdprState.NON_GDPR);
        AdColonyAppOptions options = new AdColonyAppOptions();
        options.setOriginStore("google");
        options.setOption("forget_device", forget);
        options.setOption("disable_processing", forget);
        options.setOption("disable_storage", forget);

        // Reconfigures only after init has stored an activity and both ids; before that, the
        // change is ignored.
        if (lastActivity != null && allZoneIds != null && appId != null) {
            AdColony.configure(lastActivity, options, appId, allZoneIds.split(","));
        }

    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> params) {

        // Load adcolony zone
        adColonyZone = params.get("adcolony_zone_id");
        // Without a zone id, nothing is requested and the failure is reported as an adapter error.
        if (adColonyZone == null) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR,
                    TAG + ".loadAd() adcolony_zone_id not found"));
            return;
        }

        // A cached, unexpired ad is reported as loaded without a new request.
        if (isAdAvailable()) {
            onAdLoaded();
        } else {
            // A false return means the request was refused at once; otherwise the listener reports
            // fill or no fill later.
            boolean result = AdColony.requestInterstitial(adColonyZone, adColonyInterstitialListener);
            if (!result) {
                onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS,
                        String.format(Locale.US, "AdColony.requestInterstitial returned false. adColonyZone %s", adColonyZone)));
            }
        }
    }

    @Override
    public String getSdkVersion() {
        if (pluginAvailable) {
            return AdColony.getSDKVersion();
        }
        return null;
    }

    @Override
    public boolean isAdAvailable() {
        // A held ad that the SDK reports as expired counts as unavailable.
        return ad != null && !ad.isExpired();
    }

    @Override
    public void displayAd() {
        // Check if we have an ad available to show
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
            return;
        }

        // The SDK's reward listener is set through a static call, so it is set again on each
        // rewarded show to route rewards to the adapter showing now.
        if (isRewarded) {
            AdColony.setRewardListener(this);
        }
        // A shown ad can't be shown again, so it is cleared and the next loadAd requests a new one.
        AdColonyInterstitial shownAd = ad;
        ad = null;
        // The ad was cleared before show, so even a failed show requires a new load.
        if (!shownAd.show()) {
            onAdFailedToDisplay();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Any reward callback counts as completion; the reward's contents are not checked.
     */
    @Override
    public void onReward(AdColonyReward adColonyReward) {
        onRewardedVideoCompleted();
    }

    /**
     * AdColony listeners.
     */
    private AdColonyInterstitialListener adColonyInterstitialListener = new AdColonyInterstitialListener() {
        @Override
        public void onRequestFilled(AdColonyInterstitial unit) {
            // Cached for isAdAvailable and displayAd.
            ad = unit;
            AdColonyAdAdapter.this.onAdLoaded();
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            // The message records the zone's id, reward flag, type and validity for diagnosing
            // no-fill.
            AdColonyAdAdapter.this.onAdFailedToLoad(new AdapterLoadError(
                    AdapterLoadError.Type.PROVIDER_NO_FILL,
                    String.format(Locale.US, "AdColony request not filled. ZoneID %s, Rewarded: %s, Type: %d, Valid: %s",
                            zone.getZoneID(), zone.isRewarded(), zone.getZoneType(), zone.isValid())));
        }

        @Override
        public void onClosed(AdColonyInterstitial unit) {
            AdColonyAdAdapter.this.onAdClosed();
        }

        @Override
        public void onOpened(AdColonyInterstitial unit) {
            AdColonyAdAdapter.this.onAdDisplayed();
        }

        @Override
        public void onClicked(AdColonyInterstitial unit) {
            AdColonyAdAdapter.this.onAdClicked();
        }

    };
}
