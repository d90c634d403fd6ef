// Stand-in for the MoPub SDK (not the real SDK): only what MopubAdAdapter calls.
package com.mopub.common;

public class SdkConfiguration {
    private SdkConfiguration() { }

    public static class Builder {
        public Builder(String adUnitId) { }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
