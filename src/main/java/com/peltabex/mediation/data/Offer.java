package com.peltabex.mediation.data;

/**
 * An offer for a zone; type 51 is an in-app purchase, any other a virtual good.
 */
public class Offer {
    public final int adZoneID;
    public final int type;

    public Offer(int adZoneID, int type) {
        this.adZoneID = adZoneID;
        this.type = type;
    }
}
