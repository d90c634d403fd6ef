package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.peltabex.mediation.gdpr.GdprState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A test network that AdManager creates from class="TrackingNetwork": it tracks ad bodies, fills
 * every load at once, and records the GDPR states it is given.
 */
public class TrackingNetwork extends NetworkWrapper {
    public static final List<TrackingNetwork> instances = new ArrayList<>();
    public final List<GdprState> gdprChanges = new ArrayList<>();
    private boolean loaded;

    public TrackingNetwork() {
        instances.add(this);
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> params, @NonNull GdprState gdprState) {
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> params) {
        loaded = true;
        onAdLoaded();
    }

    @Override
    public boolean isAdAvailable() {
        return loaded;
    }

    @Override
    public void displayAd() {
        loaded = false;
        onAdDisplayed();
        onAdClosed();
    }

    @Override
    public String getName() {
        return "Tracking";
    }

    @Override
    public String getSdkVersion() {
        return "test";
    }

    @Override
    public void onGdprStateChanged(@NonNull GdprState gdprState) {
        gdprChanges.add(gdprState);
    }

    @Override
    public boolean shouldTrackAdBodies() {
        return true;
    }
}
