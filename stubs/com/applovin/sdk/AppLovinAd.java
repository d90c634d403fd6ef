// Stand-in for the AppLovin SDK (not the real SDK): only what its callers use.
package com.applovin.sdk;

/** A loaded ad; the show calls hand it back to the listeners. */
public class AppLovinAd {
}
