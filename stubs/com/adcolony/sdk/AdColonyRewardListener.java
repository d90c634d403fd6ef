// Stand-in for the AdColony SDK (not the real SDK): only what AdColonyAdAdapter calls.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
