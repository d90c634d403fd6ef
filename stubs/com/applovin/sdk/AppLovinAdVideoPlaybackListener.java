// Stand-in for the AppLovin SDK (not the real SDK): only what its callers use.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);
    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
