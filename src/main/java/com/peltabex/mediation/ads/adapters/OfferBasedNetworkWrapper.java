package com.peltabex.mediation.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.Offer;

import java.util.HashMap;

/**
 * A network whose ads are the zone's offers: an in-app purchase and a virtual good.
 */
public abstract class OfferBasedNetworkWrapper extends NetworkWrapper {
    public abstract void loadAd(@NonNull Activity activity, @NonNull HashMap<String, String> params,
                                @Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer);

    public abstract boolean isAdAvailable(@Nullable Offer iapOffer, @Nullable Offer virtualGoodsOffer);
}
