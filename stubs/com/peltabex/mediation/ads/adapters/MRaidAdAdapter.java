// Stand-in for the SDK's own MRAID network (not the real one): its MRAID renderer is not in this
// build, so a served ad "shows" by reporting displayed and closed.
package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.HashMap;

public class MRaidAdAdapter extends NetworkWrapperFuseInternal {
    private boolean filled;

    public MRaidAdAdapter() {
    }

    @Override
    public void init(@NonNull Activity activity, @NonNull HashMap<String, String> params, @NonNull GdprState gdprState) {
    }

    @Override
    public boolean verifyParameters(@NonNull HashMap<String, String> parameters) {
        String script = parameters.get("script");
        return "1".equals(parameters.get("is_mraid")) && script != null && !script.isEmpty();
    }

    @Override
    public void loadAd(@NonNull Activity activity, @NonNull final HashMap<String, String> params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (verifyParameters(params)) {
                    filled = true;
                    onAdLoaded();
                } else {
                    onAdFailedToLoad(new AdapterLoadError(AdapterLoadError.Type.PROVIDER_INVALID_PARAMETERS, "No MRAID ad in the parameters"));
                }
            }
        });
    }

    @Override
    public boolean isAdAvailable() {
        return filled;
    }

    @Override
    public void displayAd() {
        filled = false;
        onAdDisplayed();
        onAdClosed();
    }

    @Override
    public String getName() {
        return "MRAID";
    }

    @Override
    public String getSdkVersion() {
        return "stand-in";
    }

    @Override
    public void onGdprStateChanged(@NonNull GdprState gdprState) {
    }

    @Override
    public boolean shouldTrackAdBodies() {
        return true;
    }
}
