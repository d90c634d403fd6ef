// Stand-in for the AdColony SDK (not the real SDK): only what AdColonyAdAdapter calls.
package com.adcolony.sdk;

public class AdColonyReward {
    private final String zoneId;

    AdColonyReward(String zoneId) {
        this.zoneId = zoneId;
    }
}
