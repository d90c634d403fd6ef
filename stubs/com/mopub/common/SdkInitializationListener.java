// Stand-in for the MoPub SDK (not the real SDK): only what MopubAdAdapter calls.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
