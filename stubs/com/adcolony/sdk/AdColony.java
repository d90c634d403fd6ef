// Stand-in for the AdColony SDK (not the real SDK): only what AdColonyAdAdapter calls.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
    private static String appId;
    private static final Set<String> zoneIds = new HashSet<>();
    private static boolean noFill;
    static AdColonyRewardListener rewardListener;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        if (activity == null || appId == null || appId.isEmpty() || zoneIds == null || zoneIds.length == 0) {
            return false;
        }
        AdColony.appId = appId;
        AdColony.zoneIds.clear();
        AdColony.zoneIds.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        if (appId == null || !zoneIds.contains(zoneId)) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill) {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            } else {
                listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
            }
        });
        return true;
    }

    public static String getSDKVersion() {
        // Returns a fixed string in this stub, while the real SDK reports its own version.
        return "stand-in";
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    /** Test switch: makes requests fail as no-fill. */
    public static void setNoFill(boolean noFill) {
        AdColony.noFill = noFill;
    }
}
