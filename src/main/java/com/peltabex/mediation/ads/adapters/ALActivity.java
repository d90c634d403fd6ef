/*
 * Shows an AppLovin ad held by an AppLovinAdAdapter and forwards the ad's click, display, reward
 * and playback events back to that adapter. The launching Intent carries the adapter's instance
 * index and an optional placement id. onCreate resolves the adapter and its ad and finishes early
 * when either is missing or a rewarded ad isn't ready; onResume then shows the ad once. When the
 * ad is hidden the activity finishes itself.
 */
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.peltabex.mediation.log.FuseLog;

import java.util.Map;

public class ALActivity extends Activity implements AppLovinAdClickListener, AppLovinAdDisplayListener,
        AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {
    private static final String TAG = "ALActivity";

    private Handler handler;
    private AppLovinAdAdapter provider;
    private String placementId;
    private Object genericAd;
    private boolean hasDisplayedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent window background leaves only the ad visible over what lies beneath the
        // activity.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Intent intent = getIntent();
        // -1 is the value when the extra is missing; getInstance decides what that yields.
        int instanceIndex = intent.getIntExtra("instance_id", -1);
        placementId = intent.getStringExtra("placement_id");

        provider = AppLovinAdAdapter.getInstance(instanceIndex);

        if (provider == null) {
            FuseLog.e(TAG, "AppLovin ad provider instance not available, aborting");
            finish();
            return;
        }

        genericAd = provider.getAd();

        // Only a rewarded incentivized ad is checked for readiness; any other non-null ad goes on
        // to display.
        if (genericAd == null || (provider.isRewarded && genericAd instanceof AppLovinIncentivizedInterstitial && !((AppLovinIncentivizedInterstitial) genericAd).isAdReadyToDisplay())) {
            FuseLog.e(TAG, "Ad not available, aborting");

            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // display the ad only once per activity instance
        if (!hasDisplayedAd) {
            // onResume runs again when the user comes back from the ad or from the background, and
            // the flag keeps the ad from being shown a second time.
            displayAd();
            hasDisplayedAd = true;
        }
    }

    /**
     * The rewarded path needs both a rewarded provider and an incentivized interstitial; otherwise
     * a plain AppLovinAd goes through an interstitial dialog, and any other object shows nothing.
     */
    public void displayAd() {
        if (provider.isRewarded && genericAd instanceof AppLovinIncentivizedInterstitial) {
            AppLovinIncentivizedInterstitial rewardedAd = (AppLovinIncentivizedInterstitial) genericAd;
            if (placementId != null) {
                rewardedAd.show(this, placementId, this, this, this, this);
            } else {
                rewardedAd.show(this, this, this, this, this);
            }
        } else if (genericAd instanceof AppLovinAd) {
            AppLovinAd ad = (AppLovinAd) genericAd;
            // This dialog gets no reward listener; only the incentivized path above registers the
            // activity for reward events.
            AppLovinInterstitialAdDialog interstitialDialog = AppLovinInterstitialAd.create(provider.appLovin, this);
            interstitialDialog.setAdClickListener(this);
            interstitialDialog.setAdDisplayListener(this);
            interstitialDialog.setAdVideoPlaybackListener(this);
            if (placementId != null) {
                interstitialDialog.showAndRender(ad, placementId);
            } else {
                interstitialDialog.showAndRender(ad);
            }
        }
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        provider.adClicked(appLovinAd);
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        provider.adDisplayed(appLovinAd);
    }

    /**
     * Finishing after the ad is hidden returns control to the app; the check avoids finishing
     * twice.
     */
    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        provider.adHidden(appLovinAd);

        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Reward outcomes are forwarded unchanged, and the adapter decides what each one means.
     */
    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        provider.userRewardVerified(appLovinAd, map);
    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        provider.userOverQuota(appLovinAd, map);
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        provider.userRewardRejected(appLovinAd, map);
    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int error) {
        provider.validationRequestFailed(appLovinAd, error);
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        provider.userDeclinedToViewAd(appLovinAd);
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        provider.videoPlaybackBegan(appLovinAd);
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percent, boolean fullyWatched) {
        provider.videoPlaybackEnded(appLovinAd, percent, fullyWatched);
    }
}
