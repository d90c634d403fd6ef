/*
 * Wraps Unity Ads behind NetworkWrapper for one placement, which may be rewarded. init checks the
 * app id and placement id, then, once per process, writes mediation metadata and the consent state
 * and initializes the SDK with this adapter as its listener. loadAd makes no request of its own:
 * it reads the placement state and reports loaded or failed at once, or waits for onUnityAdsReady
 * while the placement is WAITING. displayAd shows the placement, and the IUnityAdsListener
 * callbacks become NetworkWrapper notifications. The initialized flag is static and shared; the
 * SDK holds one listener, so each load and each display sets it back to this adapter.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.HashMap;
import java.util.Locale;

/**
 * Ad adapter that deals with interstitial ads from UnityAds.
 */
public class UnityAdsAdAdapter extends NetworkWrapper implements IUnityAdsListener {
    public static final String name = "UnityAds";
    /**
     * Set once by the static initializer from whether the UnityAds class can be loaded.
     */
    public static boolean pluginAvailable = false;

    /**
     * Set under the class lock before UnityAds.initialize runs, so it means initialization has
     * started, not that it has finished.
     */
    private static boolean initialized = false;

    /**
     * The app id after the numeric round trip in init.
     */
    private String unityAdsAppId = null;
    /**
     * Replaced by each loadAd; it is used for metadata, consent and show.
     */
    private Activity currentActivity;
    /**
     * Read from "applifier_zone_id" at init; every load, readiness check, show and ready callback
     * uses it.
     */
    private String placementId;
    private boolean isRewarded;
    /**
     * Reset at init and increased on each ad start; displayAd sends it as the mediation ordinal,
     * so the first show sends 0 and the second sends 1.
     */
    private int adsShown;

    static {
        try {
            Class.forName("com.unity3d.ads.UnityAds");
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
        // The version is asked of the SDK only when its class is present.
        return pluginAvailable ? UnityAds.getVersion() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(@NonNull final Activity activity, @NonNull HashMap<String, String> adapterPrefs, @NonNull GdprState gdprState) {
        if (!pluginAvailable) return;

        adsShown = 0;

        currentActivity = activity;
        String appId = adapterPrefs.get("applifier_id");
        placementId = adapterPrefs.get("applifier_zone_id");

        // The error map keeps the raw pref values, including nulls.
        HashMap<String, String> errorMap = new HashMap<>();
        errorMap.put("applifier_id", appId);
        errorMap.put("applifier_zone_id", placementId);

        // The parse round trip normalizes the id, so "00123" becomes "123". A non-numeric or
        // out-of-int-range value fails init, and so does a null or empty id, before the shared
        // setup.
        if (appId != null && appId.length() > 0) {
            try {
                unityAdsAppId = Integer.toString(Integer.parseInt(appId));
            } catch (Exception e) {
                logError("Could not parse id: " + appId);
                onAdInitFailed(errorMap, e);
                return;
            }
        } else {
            logError("Could not parse id: " + appId);
            onAdInitFailed(errorMap, null);
            return;
        }
        if (placementId == null || placementId.length() == 0) {
            logError("Could not parse zone id: " + placementId);
            onAdInitFailed(errorMap, null);
            return;
        }

        // Boolean.parseBoolean ignores case and returns false for a missing key.
        isRewarded = Boolean.parseBoolean(adapterPrefs.get("isRewarded"));

        synchronized (UnityAdsAdAdapter.class) {
            // Later adapters return here with their own fields already set and use the SDK started
            // by the first one.
            if (initialized) return;

            // Set before initialize, so a concurrent caller that reaches the lock next returns
            // above.
            initialized = true;

            String fuseSdkVersion = adapterPrefs.get("fuse_sdk_version");

            // Mediation name and version are committed before initialize.
            MediationMetaData mediationMetaData = new MediationMetaData(this.currentActivity);
            mediationMetaData.setName("PeltabexMediation");
            mediationMetaData.setVersion(fuseSdkVersion);
            mediationMetaData.commit();


            // Consent is written before initialize; this needs currentActivity, which is set
            // above.
            onGdprStateChanged(gdprState);

            // The last argument is test mode, passed as false.
            UnityAds.initialize(this.currentActivity, unityAdsAppId, this, false);
            UnityAds.setDebugMode(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        if (currentActivity == null) {
            logError("Unable to set UnityAds user consent, activity is null");
            return;
        }

        // NON_GDPR counts as consent; any other state not named here writes no metadata.
        if (gdprState == GdprState.GDPR_CONSENT_GIVEN || gdprState == GdprState.NON_GDPR) {
            MetaData gdprMetaData = new MetaData(currentActivity);

            gdprMetaData.set("gdpr.consent", true);
            gdprMetaData.commit();
        } else if (gdprState == GdprState.GDPR_CONSENT_WITHDRAWN) {
            MetaData gdprMetaData = new MetaData(currentActivity);

            gdprMetaData.set("gdpr.consent", false);
            gdprMetaData.commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadAd(@NonNull final Activity activity, @NonNull HashMap<String, String> adapterPrefs) {
        currentActivity = activity;

        // The SDK keeps a single listener, so resetting it makes this adapter receive the ready
        // and error callbacks for this load.
        UnityAds.setListener(this);

        // Loading is only a state query; the SDK fetches ads on its own after initialization.
        UnityAds.PlacementState placementState = UnityAds.getPlacementState(placementId);

        switch (placementState) {
            case READY:
                onAdLoaded();
                break;

            case DISABLED:
                logError("Could not load disabled placement " + placementId);
                onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_LOAD_NOT_STARTED,
                        String.format(Locale.US, "UnityAdsAdAdapter.loadAd(): Placement %s. PlacementState (%d) %s",
                                placementId, placementState.ordinal(), placementState.name())));
                break;

            case NO_FILL:
                log("No fill for placement " + placementId);
                onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL,
                        String.format(Locale.US, "UnityAdsAdAdapter.loadAd(): Placement %s. PlacementState (%d) %s",
                                placementId, placementState.ordinal(), placementState.name())));
                break;

            // NOT_AVAILABLE is reported as no fill, the same as NO_FILL.
            case NOT_AVAILABLE:
                log("Ad not available for placement " + placementId);
                onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_NO_FILL,
                        String.format(Locale.US, "UnityAdsAdAdapter.loadAd(): Placement %s. PlacementState (%d) %s",
                                placementId, placementState.ordinal(), placementState.name())));
                break;

            // No callback now; onUnityAdsReady reports the load once the placement becomes ready.
            case WAITING:
            default:
                break;
        }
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

        // The ordinal is committed before show, so the SDK gets the count of earlier starts.
        MediationMetaData mediationMetaData = new MediationMetaData(currentActivity);
        mediationMetaData.setOrdinal(adsShown);
        mediationMetaData.commit();

        // The listener is set again in case another adapter took it after this one loaded.
        UnityAds.setListener(this);
        UnityAds.show(currentActivity, placementId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdAvailable() {
        return initialized && UnityAds.isReady(placementId);
    }

    @Override
    public void onUnityAdsReady(String placement) {
        // The SDK reports every placement; only this adapter's placement is its load.
        if (placement.equals(placementId)) {
            onAdLoaded();
        }
    }

    @Override
    public void onUnityAdsStart(String placement) {
        // Every start is counted, whatever the placement.
        adsShown++;

        onAdDisplayed();
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        AdapterLoadError loadError;

        switch (unityAdsError) {
            // Failures to initialize are reported as adapter load errors.
            case INITIALIZE_FAILED:
            case NOT_INITIALIZED:
            case INIT_SANITY_CHECK_FAIL:
                logError("Init error: " + message);
                loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR,
                        String.format(Locale.US, "onUnityAdsError: UnityAdsError (%d) %s. Message: %s",
                                unityAdsError.ordinal(), unityAdsError.name(), message));
                onAdFailedToLoad(loadError);
                break;

            case AD_BLOCKER_DETECTED:
            case FILE_IO_ERROR:
            case DEVICE_ID_ERROR:
            case INTERNAL_ERROR:
                logError("Error: " + message);
                loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_ADAPTER_ERROR,
                        String.format(Locale.US, "onUnityAdsError: UnityAdsError (%d) %s. Message: %s",
                                unityAdsError.ordinal(), unityAdsError.name(), message));
                onAdFailedToLoad(loadError);
                break;

            case INVALID_ARGUMENT:
                logError("Invalid arguments: " + message);
                loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS,
                        String.format(Locale.US, "onUnityAdsError: UnityAdsError (%d) %s. Message: %s",
                                unityAdsError.ordinal(), unityAdsError.name(), message));
                onAdFailedToLoad(loadError);
                break;

            // Playback failures are reported as display failures, not load failures.
            case VIDEO_PLAYER_ERROR:
            case SHOW_ERROR:
                logError("Display error: " + message);
                onAdFailedToDisplay();
                break;

            // Any other error becomes PROVIDER_UNDEFINED.
            default:
                logError("Unknown error: " + message);
                loadError = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_UNDEFINED,
                        String.format(Locale.US, "onUnityAdsError: UnityAdsError (%d) %s. Message: %s",
                                unityAdsError.ordinal(), unityAdsError.name(), message));
                onAdFailedToLoad(loadError);
                break;
        }
    }

    @Override
    public void onUnityAdsFinish(String placement, UnityAds.FinishState finishState) {
        switch (finishState) {
            // The reward is sent only for rewarded adapters, after onAdCompleted.
            case COMPLETED:
                onAdCompleted();

                if (isRewarded) {
                    onRewardedVideoCompleted();
                }

                break;

            case SKIPPED:
                onAdSkipped();
                break;

            // Any other finish state, such as an error, is reported as a failed display.
            default:
                onAdFailedToDisplay();
        }

        // Every finish state ends with onAdClosed; for example, a skip gives onAdSkipped and then
        // onAdClosed.
        onAdClosed();
    }
}
