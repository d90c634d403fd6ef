package com.peltabex.mediation;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.gdpr.GdprManager;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;

/**
 * The SDK's entry point. {@link #init} asks the ad server for a session; once it has started, ads
 * are preloaded and shown by zone name. Call it on the main thread.
 */
public final class FuseSDK {
    private static final String TAG = "FuseSDK";
    private static final String LIBRARY_VERSION = "2.12.2";
    private static final String OPTION_ENABLE_DEBUG_LOGGING = "FuseSDKOption_EnableDebugLogging";
    private static final String OPTION_DEFAULT_GDPR_STATE = "FuseSDKOption_DefaultGDPRState";

    private static final ActivityProvider activityProvider = new ActivityProvider();
    private static final GdprManager gdprManager = new GdprManager();
    private static final API api = new API();
    private static String platform = "android";
    @Nullable
    private static AdManager adManager;

    private FuseSDK() {
    }

    public static String libraryVersion() {
        return LIBRARY_VERSION;
    }

    public static void setPlatform(@NonNull String platform) {
        FuseSDK.platform = platform;
    }

    public static GdprState getGDPRState() {
        return gdprManager.getGdprState();
    }

    public static void setGDPRState(@NonNull GdprState gdprState) {
        gdprManager.setGdprState(gdprState);
        if (adManager != null) {
            adManager.onGdprStateChanged(gdprState);
        }
    }

    /**
     * Starts a session: sessionStartReceived on success, sessionLoginError on failure.
     */
    public static void init(@NonNull String gameId, @NonNull Activity activity, @Nullable HashMap<String, String> options,
                            @NonNull final FuseSDKListener listener) {
        activityProvider.set(activity);
        if (options != null) {
            if (Boolean.parseBoolean(options.get(OPTION_ENABLE_DEBUG_LOGGING))) {
                FuseLog.setDebugLogging(true);
            }
            String gdprState = options.get(OPTION_DEFAULT_GDPR_STATE);
            if (gdprState != null) {
                try {
                    gdprManager.setGdprState(GdprState.fromValue(Integer.parseInt(gdprState)));
                } catch (NumberFormatException e) {
                    FuseLog.public_w(TAG, "Invalid " + OPTION_DEFAULT_GDPR_STATE + ": " + gdprState);
                }
            }
        }
        FuseLog.i(TAG, "Starting session for game " + gameId + " on " + platform);
        api.startSession(gameId, platform, LIBRARY_VERSION, gdprManager.getGdprState(), new Action.ActionListener<FuseSDKListener>(listener) {
            @Override
            public void onActionRequestCompleted(FuseSDKListener owner, Response response) {
                adManager = new AdManager(response, activityProvider, gdprManager, owner);
                owner.sessionStartReceived();
            }

            @Override
            public void onActionRequestFailed(FuseSDKListener owner, @NonNull FuseError error) {
                owner.sessionLoginError(error);
            }
        });
    }

    /**
     * @return the names of the session's enabled zones, or null before a session has started
     */
    @Nullable
    public static String[] getKnownAdZones() {
        return adManager != null ? adManager.getZoneNames() : null;
    }

    public static boolean isAdAvailableForZoneID(String zoneId) {
        return adManager != null && adManager.isAdAvailable(zoneId);
    }

    public static void preloadAdForZoneID(String zoneId) {
        if (adManager == null) {
            FuseLog.public_w(TAG, "preloadAdForZoneID called before the session started");
            return;
        }
        adManager.preload(zoneId);
    }

    /**
     * Shows the zone's first available ad. The options are the show options the host passes; this
     * build has no pre-roll, post-roll or in-app browser to apply them to.
     */
    public static void showAdForZoneID(String zoneId, @Nullable HashMap<String, String> options) {
        if (adManager == null) {
            FuseLog.public_w(TAG, "showAdForZoneID called before the session started");
            return;
        }
        adManager.show(zoneId);
    }
}
