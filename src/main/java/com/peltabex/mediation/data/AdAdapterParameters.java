package com.peltabex.mediation.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.util.HashMapCaster;

import java.util.HashMap;

/**
 * The parameters of one served ad: its values, beacons and end card, for the adapters of network
 * {@link #id} in the zones {@link #zoneIds} (all of that network's zones when null).
 */
public class AdAdapterParameters {
    public final int id;
    @Nullable
    public final int[] zoneIds;
    @NonNull
    public final HashMap<String, String> values;
    @NonNull
    public final HashMap<String, String> beacons;
    @NonNull
    public final HashMap<String, String> endCard;

    public AdAdapterParameters(int id, @Nullable int[] zoneIds, @NonNull HashMap<String, String> values,
                               @NonNull HashMap<String, String> beacons, @NonNull HashMap<String, String> endCard) {
        this.id = id;
        this.zoneIds = zoneIds;
        this.values = values;
        this.beacons = beacons;
        this.endCard = endCard;
    }

    /**
     * Throws NumberFormatException when "id" or "zones" is not numeric.
     */
    public static AdAdapterParameters createFromValues(@NonNull HashMap<String, String> values,
                                                       @NonNull HashMap<String, String> beacons,
                                                       @NonNull HashMap<String, String> endCard) {
        HashMapCaster caster = new HashMapCaster(values);
        return new AdAdapterParameters(Integer.parseInt(caster.get("id")), caster.getIntArray("zones"), values, beacons, endCard);
    }
}
