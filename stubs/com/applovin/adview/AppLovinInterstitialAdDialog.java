// Stand-in for the AppLovin SDK (not the real SDK): only what its callers use.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener videoListener;

    AppLovinInterstitialAdDialog() { }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        videoListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        showAndRender(ad, null);
    }

    public void showAndRender(AppLovinAd ad, String placement) {
        // Fires display, full playback and hide back to back, and never calls the click listener
        // or reads the placement, while the real dialog reports what the user does.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (displayListener != null) displayListener.adDisplayed(ad);
            if (videoListener != null) {
                videoListener.videoPlaybackBegan(ad);
                videoListener.videoPlaybackEnded(ad, 100, true);
            }
            if (displayListener != null) displayListener.adHidden(ad);
        });
    }
}
