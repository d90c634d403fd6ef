// Stand-in for the Unity Ads SDK (not the real SDK): only what UnityAdsAdAdapter calls.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED, FILE_IO_ERROR, DEVICE_ID_ERROR, SHOW_ERROR, INTERNAL_ERROR
    }

    private static boolean initialized;
    private static boolean noFill;
    private static IUnityAdsListener listener;

    public static String getVersion() {
        return "stand-in";
    }

    /**
     * Unlike the real SDK, this stub marks itself initialized at once and never calls
     * onUnityAdsReady.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        initialized = true;
        UnityAds.listener = listener;
    }

    public static void setDebugMode(boolean debugMode) { }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static PlacementState getPlacementState(String placementId) {
        if (!initialized || placementId == null) {
            return PlacementState.NOT_AVAILABLE;
        }
        return noFill ? PlacementState.NO_FILL : PlacementState.READY;
    }

    public static boolean isReady(String placementId) {
        return getPlacementState(placementId) == PlacementState.READY;
    }

    /**
     * The real SDK plays the ad first, but this stub posts start and then COMPLETED at once, or
     * SHOW_ERROR if not ready.
     */
    public static void show(Activity activity, String placementId) {
        boolean ready = isReady(placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (ready) {
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            } else {
                listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
            }
        });
    }

    /** Test switch: makes placements report NO_FILL. */
    public static void setNoFill(boolean noFill) {
        UnityAds.noFill = noFill;
    }
}
