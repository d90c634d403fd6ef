package com.peltabex.mediation.data;

/**
 * The reward granted for completing a rewarded ad in a zone.
 */
public class Reward {
    public final int zoneId;

    public Reward(int zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public String toString() {
        return "Reward{zoneId=" + zoneId + '}';
    }
}
