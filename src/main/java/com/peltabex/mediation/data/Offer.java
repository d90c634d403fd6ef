package com.peltabex.mediation.data;

/**
 * An offer for a zone; type {@code t} 51 is an in-app purchase, any other a virtual good.
 */
public class Offer {
    public final int adZoneID;
    public final int t;

    public Offer(int adZoneID, int t) {
        this.adZoneID = adZoneID;
        this.t = t;
    }
}
