// Stand-in for the AppLovin SDK (not the real SDK): only what its callers use.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk {
    private static final Map<String, AppLovinSdk> instances = new HashMap<>();
    public static final String VERSION = "stand-in";
    static boolean noFill;
    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk() { }

    public static AppLovinSdk getInstance(String sdkKey, Context context) {
        return instances.computeIfAbsent(sdkKey, key -> new AppLovinSdk());
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    /** Test switch: makes ad loads fail with NO_FILL. */
    public static void setNoFill(boolean noFill) {
        AppLovinSdk.noFill = noFill;
    }
}
