/*
 * Defines what each ad network class provides and how it reports back. Subclasses implement init,
 * load, availability, display and consent handling. They raise events through the protected on*
 * helpers, which forward to the single Listener when one is set. The overridable defaults describe
 * a network that needs consent to start, tracks no ad bodies and does not override the campaign
 * id.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;

/**
 * Base of every ad network: it inits, loads and displays that network's ads and reports what
 * happens to its listener, the AdAdapter that wraps it.
 */
public abstract class NetworkWrapper {

    /**
     * Events a network raises, plus queries for its identifier and network id, answered by
     * whatever object listens.
     */
    public interface Listener {
        void onAdLoaded();

        void onAdFailedToLoad(AdapterLoadError error);

        void onAdDisplayed();

        void onAdFailedToDisplay();

        void onAdSkipped();

        void onAdClicked();

        void onAdCompleted();

        void onRewardedVideoCompleted();

        void onAdClosed();

        void onVastError(int errorCode);

        void onVastReplay();

        void onVastSkip();

        void onVastProgress(int progressTimeMS);

        void onOfferDisplayed(Offer offer);

        void onOfferRejected();

        void onOfferAccepted();

        boolean openClickthrough(@NonNull Uri uri);

        void onOpenMRaidUrl(String uri);

        void sendRequestToBeacon(@NonNull String uri);

        AdAdapterIdentifier getIdentifier();

        int getNetworkID();

        void onAdInitFailed(AdapterInitError adapterError);
    }

    /**
     * Null until setListener is called; while it is null, each event helper drops its event.
     */
    @Nullable
    private Listener listener;

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public abstract void init(@NonNull Activity activity, @NonNull HashMap<String, String> params, @NonNull GdprState gdprState);

    public abstract void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> params);

    public abstract boolean isAdAvailable();

    public abstract void displayAd();

    public abstract String getName();

    public abstract String getSdkVersion();

    public abstract void onGdprStateChanged(@NonNull GdprState gdprState);

    /**
     * Networks may not start while consent is missing: Undefined or pending.
     */
    public boolean isAllowedToInitialize(@NonNull GdprState gdprState) {
        // Every other state allows initialization, including consent withdrawn and non-GDPR.
        return gdprState != GdprState.Undefined && gdprState != GdprState.GDPR_PENDING_CONSENT;
    }

    /**
     * Defaults for networks without ad-body tracking or campaign ids; subclasses override these as
     * needed.
     */
    public boolean shouldTrackAdBodies() {
        return false;
    }

    public boolean overrideCampaignId() {
        return false;
    }

    @Nullable
    public Integer getCampaignId() {
        return null;
    }

    public void resumedAfterAdDisplay() {
    }

    /**
     * Each helper reads the listener at call time, so a later setListener redirects only later
     * events.
     */
    protected void onAdLoaded() {
        if (listener != null) listener.onAdLoaded();
    }

    protected void onAdFailedToLoad(AdapterLoadError error) {
        if (listener != null) listener.onAdFailedToLoad(error);
    }

    protected void onAdDisplayed() {
        if (listener != null) listener.onAdDisplayed();
    }

    protected void onAdFailedToDisplay() {
        if (listener != null) listener.onAdFailedToDisplay();
    }

    protected void onAdClosed() {
        if (listener != null) listener.onAdClosed();
    }

    protected void onAdClicked() {
        if (listener != null) listener.onAdClicked();
    }

    protected void onAdCompleted() {
        if (listener != null) listener.onAdCompleted();
    }

    protected void onAdSkipped() {
        if (listener != null) listener.onAdSkipped();
    }

    protected void onRewardedVideoCompleted() {
        if (listener != null) listener.onRewardedVideoCompleted();
    }

    /**
     * Logs first, so the failure is recorded even with no listener. It then reports the network's
     * name, the offending parameters and any exception.
     */
    protected void onAdInitFailed(@Nullable HashMap<String, String> parameters, @Nullable Exception exception) {
        logError("Init failed with " + parameters, exception);
        if (listener != null) listener.onAdInitFailed(new AdapterInitError(getName(), parameters, exception));
    }

    protected void log(String message) {
        FuseLog.d(getName(), message);
    }

    protected void logError(String message) {
        FuseLog.e(getName(), message);
    }

    private void logError(String message, @Nullable Exception exception) {
        FuseLog.e(getName(), message, exception);
    }

    protected boolean isPortrait(@NonNull Activity activity) {
        // Any orientation other than landscape counts as portrait, including an undefined one.
        return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
