/*
 * Builds a waterfall of ad adapters for each enabled zone at session start and drives preloading
 * and showing through those waterfalls. A preload walks its zone's waterfall from the top and
 * moves to the next adapter when a load fails. The preloading map links each adapter's running
 * load to the preloads waiting on it. A show picks the first adapter with a ready ad, and load and
 * display callbacks become FuseSDKListener calls.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.ads.adapters.NetworkWrapper;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.gdpr.GdprManager;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds a session's enabled zones with one AdAdapter per zone and waterfall entry, preloads their
 * ads in waterfall order and shows them, reporting to the SDK's listener.
 */
public class AdManager implements AdAdapter.LoadListener, AdAdapter.DisplayListener {
    private static final String TAG = "AdManager";
    private static final String ADAPTER_PACKAGE = "com.peltabex.mediation.ads.adapters.";

    /**
     * Holds enabled zones only, keyed by the name the host passes to preload, show and
     * isAdAvailable.
     */
    @NonNull
    private final HashMap<String, AdZone> zones;
    /** Each enabled zone's adapters in waterfall order. */
    @NonNull
    private final HashMap<AdZone, List<AdAdapter>> waterfalls = new HashMap<>();
    /** Adapters loading for preloads, with the zone once for each preload that waits on them. */
    @NonNull
    private final HashMap<AdAdapter, List<AdZone>> preloading = new HashMap<>();
    @NonNull
    private final MRaidParameterManager mraidParameterManager = new MRaidParameterManager();
    @NonNull
    private final ActivityProvider activityProvider;
    @NonNull
    private final FuseSDKListener listener;
    /**
     * The zone of the latest show, read when a reward arrives; it is never cleared.
     */
    @Nullable
    private AdZone displayingZone;

    public AdManager(@NonNull Response response, @NonNull ActivityProvider activityProvider,
                     @NonNull GdprManager gdprManager, @NonNull FuseSDKListener listener) {
        this.activityProvider = activityProvider;
        this.listener = listener;

        // Disabled zones are dropped here, so they get no waterfall and any lookup by their name
        // finds nothing.
        ArrayList<AdZone> enabledZones = new ArrayList<>();
        for (AdZone zone : response.adZones) {
            if (zone.getEnabled()) {
                enabledZones.add(zone);
            }
        }
        zones = AdZone.map(enabledZones.toArray(new AdZone[0]));

        // Holds only enabled adapter configs, by id; a waterfall entry that points at a disabled
        // or absent config is skipped below.
        HashMap<Integer, AdAdapterConfig> configs = new HashMap<>();
        for (AdAdapterConfig config : response.adAdapterConfigs) {
            if (config.isEnabled) {
                configs.put(config.getId(), config);
            }
        }

        for (AdZone zone : zones.values()) {
            List<AdAdapter> adapters = new ArrayList<>();
            // An entry is kept only if its config is enabled and its class can be instantiated, so
            // a waterfall may be shorter than its provider list or empty. Each zone gets its own
            // adapters, even for a shared network.
            for (int adapterId : zone.waterfall.getOrderedProviders()) {
                AdAdapterConfig config = configs.get(adapterId);
                NetworkWrapper network = config != null ? createNetwork(config.className) : null;
                if (network != null) {
                    AdAdapter adapter = new AdAdapter(config, network, activityProvider, gdprManager, zone.id);
                    adapter.setAdBodyListener(mraidParameterManager);
                    adapters.add(adapter);
                }
            }
            // Every enabled zone gets a list, possibly empty, so waterfalls.get never returns null
            // for a zone taken from zones.
            waterfalls.put(zone, adapters);
        }

        // Runs after all waterfalls exist, because updateParameters finds its targets by walking
        // them.
        for (AdAdapterParameters parameters : response.adAdapterParameters) {
            updateParameters(parameters);
        }
    }

    @Nullable
    private static NetworkWrapper createNetwork(String className) {
        try {
            // Resolves the class name inside the adapters package, e.g. AppLovinAdAdapter. The
            // class needs a no-argument constructor and must extend NetworkWrapper.
            return (NetworkWrapper) Class.forName(ADAPTER_PACKAGE + className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            FuseLog.public_w(TAG, "Unknown ad network " + className + ": " + e);
            return null;
        }
    }

    /**
     * Hands the parameters to the adapters of their network in their zones (all of that network's
     * zones when they name none).
     */
    public void updateParameters(@NonNull AdAdapterParameters parameters) {
        ArrayList<AdAdapter> targets = new ArrayList<>();
        for (List<AdAdapter> adapters : waterfalls.values()) {
            for (AdAdapter adapter : adapters) {
                AdAdapterIdentifier id = adapter.getID();
                // Example: parameters with id 7 and zoneIds {3} reach only network 7's adapter in
                // zone 3; with null zoneIds they reach network 7 in every zone.
                if (id.adapterId == parameters.id && (parameters.zoneIds == null || contains(parameters.zoneIds, id.zoneId))) {
                    adapter.updateParameters(parameters);
                    targets.add(adapter);
                }
            }
        }
        // The MRAID manager gets the adapters that took the parameters, or an empty array when
        // none matched.
        mraidParameterManager.updateParameters(parameters, targets.toArray(new AdAdapter[0]));
    }

    private static boolean contains(int[] zoneIds, @Nullable Integer zoneId) {
        if (zoneId == null) return false;
        for (int id : zoneIds) {
            if (id == zoneId) return true;
        }
        return false;
    }

    @NonNull
    public String[] getZoneNames() {
        return zones.keySet().toArray(new String[0]);
    }

    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        for (List<AdAdapter> adapters : waterfalls.values()) {
            for (AdAdapter adapter : adapters) {
                adapter.onGdprStateChanged(gdprState);
            }
        }
    }

    public boolean isAdAvailable(String zoneName) {
        return availableAdapter(zones.get(zoneName)) != null;
    }

    @Nullable
    private AdAdapter availableAdapter(@Nullable AdZone zone) {
        if (zone != null) {
            // Waterfall order decides: the first adapter with a ready ad wins.
            for (AdAdapter adapter : waterfalls.get(zone)) {
                if (adapter.isAdAvailable(zone)) {
                    return adapter;
                }
            }
        }
        return null;
    }

    /**
     * Answers each preload once through adAvailabilityResponse: true as soon as an adapter has or
     * loads an ad, false when every adapter of the waterfall failed.
     */
    public void preload(String zoneName) {
        AdZone zone = zones.get(zoneName);
        if (zone == null) {
            // An unknown or disabled zone gets an immediate false with the BAD_DATA value, 4.
            listener.adAvailabilityResponse(false, zoneName, FuseError.BAD_DATA.getValue());
            return;
        }
        preloadFrom(zone, 0);
    }

    private void preloadFrom(@NonNull AdZone zone, int position) {
        List<AdAdapter> adapters = waterfalls.get(zone);
        // Past the last adapter, every adapter has failed, so the preload answers false with error
        // 0. An empty waterfall gets here on the first call.
        if (position >= adapters.size()) {
            listener.adAvailabilityResponse(false, zone.name, FuseError.NONE.getValue());
            return;
        }
        AdAdapter adapter = adapters.get(position);
        if (adapter.isAdAvailable(zone)) {
            listener.adAvailabilityResponse(true, zone.name, FuseError.NONE.getValue());
        } else if (preloading.containsKey(adapter)) {
            preloading.get(adapter).add(zone);
        } else {
            // Recorded before load so that a callback fired during load already finds the waiting
            // zone.
            preloading.put(adapter, new ArrayList<>(Collections.singletonList(zone)));
            adapter.load(this, zone);
        }
    }

    public void show(String zoneName) {
        AdZone zone = zones.get(zoneName);
        AdAdapter adapter = availableAdapter(zone);
        Activity activity = activityProvider.get();
        if (adapter == null || activity == null) {
            FuseLog.public_w(TAG, "No ad available to show for zone " + zoneName);
            listener.adFailedToDisplay();
            return;
        }
        // Set before display so that a reward during the ad picks this zone's rewarded object.
        displayingZone = zone;
        adapter.display(zone, activity, this);
    }

    @Override
    public void onAdLoaded(@NonNull AdAdapter adapter) {
        // A load that no preload started has no entry and answers nothing.
        List<AdZone> waiting = preloading.remove(adapter);
        if (waiting != null) {
            for (AdZone zone : waiting) {
                listener.adAvailabilityResponse(true, zone.name, FuseError.NONE.getValue());
            }
        }
    }

    @Override
    public void onAdFailedToLoad(@NonNull AdAdapter adapter, @NonNull AdapterLoadError errorReason) {
        List<AdZone> waiting = preloading.remove(adapter);
        FuseLog.i(TAG, adapter + " failed to load: " + errorReason);
        if (waiting != null) {
            for (AdZone zone : waiting) {
                // Each waiting preload resumes after the failed adapter. Example: with waterfall
                // A, B, C and A failing, the preload continues at index 1 with B. After C fails,
                // index 3 equals the size and the answer is false.
                preloadFrom(zone, waterfalls.get(zone).indexOf(adapter) + 1);
            }
        }
    }

    /**
     * VAST errors end here with no listener call, as do the skip, click, completion, replay,
     * progress, offer, MRAID and beacon events below.
     */
    @Override
    public void onVastError(@NonNull AdAdapter adapter, int errorCode) {
    }

    @Override
    public void onAdDisplayed(AdAdapter adapter) {
        listener.adDidShow();
    }

    @Override
    public void onAdFailedToDisplay(AdAdapter adapter, AdDisplayError error) {
        listener.adFailedToDisplay();
    }

    @Override
    public void onAdClosed(AdAdapter adapter) {
        listener.adWillClose();
    }

    @Override
    public void onRewardedVideoCompleted(AdAdapter adapter) {
        listener.rewardedAdCompleteWithObject(displayingZone != null ? displayingZone.rewardedObject : null);
    }

    @Override
    public void onAdSkipped(AdAdapter adapter) {
    }

    @Override
    public void onAdClicked(AdAdapter adapter) {
    }

    @Override
    public void onAdCompleted(AdAdapter adapter) {
    }

    @Override
    public void onVastReplay(AdAdapter adapter) {
    }

    @Override
    public void onVastSkip(AdAdapter adapter) {
    }

    @Override
    public void onVastProgress(AdAdapter adapter, int progress) {
    }

    @Override
    public void onOfferDisplayed(Offer offer) {
    }

    @Override
    public void onOfferRejected() {
    }

    @Override
    public void onOfferAccepted() {
    }

    @Override
    public void onOpenMRaidUrl(@NonNull String url) {
    }

    @Override
    public void sendRequestToBeacon(@NonNull String url) {
    }

    @Override
    public boolean openClickthrough(@NonNull Uri uri) {
        return false;
    }
}
