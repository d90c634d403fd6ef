// Stand-in for the MoPub SDK (not the real SDK): only what MopubAdAdapter calls.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_TIMEOUT, VIDEO_NOT_AVAILABLE, NO_FILL, NETWORK_NO_FILL, EXPIRED, WARMUP, INTERNAL_ERROR
}
