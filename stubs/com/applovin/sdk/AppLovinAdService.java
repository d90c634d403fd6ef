// Stand-in for the AppLovin SDK (not the real SDK): only what its callers use.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    AppLovinAdService() { }

    public void loadNextAd(AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AppLovinSdk.noFill) {
                listener.failedToReceiveAd(AppLovinErrorCodes.NO_FILL);
            } else {
                listener.adReceived(new AppLovinAd());
            }
        });
    }
}
