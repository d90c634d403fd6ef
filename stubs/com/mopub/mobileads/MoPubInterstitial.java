// Stand-in for the MoPub SDK (not the real SDK): only what MopubAdAdapter calls.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private InterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;

    /**
     * This stub ignores the activity and the ad unit, while the real interstitial loads ads for
     * that unit.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) { }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (MoPub.isNoFill()) {
                if (listener != null) listener.onInterstitialFailed(this, MoPubErrorCode.NETWORK_NO_FILL);
            } else {
                ready = true;
                if (listener != null) listener.onInterstitialLoaded(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        // Shown and dismissed fire together with no click, unlike the real SDK, where dismissal
        // waits for the user.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onInterstitialShown(this);
                listener.onInterstitialDismissed(this);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }
}
