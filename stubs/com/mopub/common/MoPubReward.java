// Stand-in for the MoPub SDK (not the real SDK): only what MopubAdAdapter calls.
package com.mopub.common;

public class MoPubReward {
    private final String label;
    private final int amount;

    public MoPubReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }
}
