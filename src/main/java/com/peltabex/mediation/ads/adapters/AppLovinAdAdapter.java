/*
 * Wraps AppLovin so that one instance serves either interstitials or rewarded videos, chosen by
 * the isRewarded parameter. Each construction registers the instance in a static map under the
 * next id. displayAd starts ALActivity with that id so the activity can fetch this instance and
 * its ad. Loads and AppLovin's ad, reward and playback callbacks become the base class's listener
 * events.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad adapter for AppLovin interstitials and rewarded videos. Ads are shown by {@link ALActivity},
 * which finds this instance by its "instance_id" and forwards the SDK's callbacks to it.
 */
public class AppLovinAdAdapter extends NetworkWrapper implements AppLovinAdLoadListener, AppLovinAdClickListener,
        AppLovinAdDisplayListener, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {
    public static final String name = "AppLovin";

    /**
     * Ids count up from 0 in construction order. Nothing here removes an entry, so size() is
     * always a fresh key.
     */
    private static final HashMap<Integer, AppLovinAdAdapter> instances = new HashMap<>();

    private final int instanceId;
    AppLovinSdk appLovin;
    boolean isRewarded;
    private String placementId;
    private Activity activity;
    @Nullable
    private AppLovinAd ad;
    @Nullable
    private AppLovinIncentivizedInterstitial incentivizedAd;

    public AppLovinAdAdapter() {
        // Synchronized so that two constructions cannot read the same size and take the same id.
        synchronized (instances) {
            instanceId = instances.size();
            instances.put(instanceId, this);
        }
    }

    @Nullable
    public static AppLovinAdAdapter getInstance(int instanceId) {
        synchronized (instances) {
            return instances.get(instanceId);
        }
    }

    /**
     * @return the loaded rewarded interstitial, or the loaded plain ad
     */
    @Nullable
    public Object getAd() {
        // Returns an AppLovinIncentivizedInterstitial for rewarded instances and an AppLovinAd
        // otherwise, so callers cast according to isRewarded.
        return isRewarded ? incentivizedAd : ad;
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> params, @NonNull GdprState gdprState) {
        this.activity = activity;
        String sdkKey = params.get("applovin_sdk_key");
        placementId = params.get("applovin_placement_id");
        isRewarded = Boolean.parseBoolean(params.get("isRewarded"));
        // Without an SDK key the failure is reported and appLovin stays null, so each later loadAd
        // fails with PROVIDER_INIT_ERROR.
        if (sdkKey == null || sdkKey.isEmpty()) {
            HashMap<String, String> errorMap = new HashMap<>();
            errorMap.put("applovin_sdk_key", sdkKey);
            onAdInitFailed(errorMap, null);
            return;
        }
        appLovin = AppLovinSdk.getInstance(sdkKey, activity);
        // Applies the current consent as soon as the SDK exists.
        onGdprStateChanged(gdprState);
    }

    @Override
    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        // Nothing is written before an activity is stored, because the privacy setting is written
        // with that activity.
        if (activity == null) {
            return;
        }
        // Other states leave the earlier consent unchanged.
        if (gdprState == GdprState.GDPR_CONSENT_GIVEN || gdprState == GdprState.NON_GDPR) {
            AppLovinPrivacySettings.setHasUserConsent(true, activity);
        } else if (gdprState == GdprState.GDPR_CONSENT_WITHDRAWN) {
            AppLovinPrivacySettings.setHasUserConsent(false, activity);
        }
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> params) {
        this.activity = activity;
        if (appLovin == null) {
            onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INIT_ERROR, "AppLovin not initialized"));
        } else if (isAdAvailable()) {
            onAdLoaded();
        } else if (isRewarded) {
            // Each rewarded load creates a fresh interstitial; its preload reports back through
            // adReceived or failedToReceiveAd.
            incentivizedAd = AppLovinIncentivizedInterstitial.create(appLovin);
            incentivizedAd.preload(this);
        } else {
            appLovin.getAdService().loadNextAd(this);
        }
    }

    @Override
    public boolean isAdAvailable() {
        return isRewarded ? incentivizedAd != null && incentivizedAd.isAdReadyToDisplay() : ad != null;
    }

    @Override
    public void displayAd() {
        // A missing ad fails the display at once instead of starting ALActivity.
        if (!isAdAvailable()) {
            onAdFailedToDisplay();
            return;
        }
        Intent intent = new Intent(activity, ALActivity.class);
        intent.putExtra("instance_id", instanceId);
        intent.putExtra("placement_id", placementId);
        activity.startActivity(intent);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSdkVersion() {
        return AppLovinSdk.VERSION;
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        // For rewarded ads the incentivized interstitial already holds the ad, so only plain ads
        // are stored here.
        if (!isRewarded) {
            ad = appLovinAd;
        }
        onAdLoaded();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        // No fill maps to PROVIDER_NO_FILL. Every other code becomes PROVIDER_ADAPTER_ERROR, and
        // the message keeps the code.
        onAdFailedToLoad(new AdapterLoadError(errorCode == AppLovinErrorCodes.NO_FILL
                ? AdapterLoadError.Type.PROVIDER_NO_FILL : AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR,
                "AppLovin failed to receive ad: " + errorCode));
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        onAdClicked();
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        onAdDisplayed();
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        // A shown ad is used up; the next load fetches another.
        ad = null;
        incentivizedAd = null;
        onAdClosed();
    }

    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        onRewardedVideoCompleted();
    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        // Quota, rejection and validation failures are only logged; no reward event is raised.
        logError("Reward over quota");
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        logError("Reward rejected");
    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int error) {
        logError("Reward validation failed: " + error);
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        onAdSkipped();
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        log("Video playback began");
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percent, boolean fullyWatched) {
        // A fully watched video counts as completed; anything less counts as skipped, the same
        // event a declined view raises.
        if (fullyWatched) {
            onAdCompleted();
        } else {
            onAdSkipped();
        }
    }
}
