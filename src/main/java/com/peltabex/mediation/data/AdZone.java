/*
 * Holds one ad zone: its id, lowercased name, provider waterfall, frequency and enabled flag, plus
 * optional reward and offer objects that callers assign after construction. Zones are built
 * directly or from a string map through createFromValues, and map indexes an array of them by
 * name. Equality and hashing cover every field, including the assignable reward and offer
 * references.
 */
package com.peltabex.mediation.data;

import com.peltabex.mediation.util.HashMapCaster;

import java.util.HashMap;

/**
 * A model of one ad zone.
 */
public class AdZone {

    private final boolean enabled;
    public final Waterfall waterfall;
    public final int frequency;
    public final int id;
    public final String name;

    /**
     * These are null until a caller sets them; equals and hashCode treat null as its own value.
     */
    public Reward rewardedObject;
    public Offer virtualGoodsOfferObject;
    public Offer IAPOfferObject;

    public AdZone(int id, String name, int[] providers, int frequency,
                  boolean enabled) {
        this.id = id;
        // Lowercasing makes map keys and equals ignore the case the name came in; a null name
        // stays null.
        this.name = (name != null ? name.toLowerCase() : null);
        // Waterfall turns a null providers array into an empty one, so equals and hashCode can use
        // waterfall without a null check.
        this.waterfall = new Waterfall(providers);
        this.frequency = frequency;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "AdZone: " + this.id + ": " + this.name + ": " + this.waterfall.toString();
    }
    /**
     * Populate a map with the ad zones keyed by their name
     *
     * @param adZones the ad zones to map
     * @return the map
     */
    public static HashMap<String, AdZone> map(AdZone[] adZones) {
        // If two zones share a name, the later one in array order wins. A null name becomes
        // HashMap's null key.
        HashMap<String, AdZone> map = new HashMap<>(adZones.length);
        for (AdZone adZone : adZones) {
            map.put(adZone.name, adZone);
        }
        return map;
    }

    /**
     * The values are read under the keys id, name, w, freq and enabled, so a name built this way
     * is also lowercased.
     */
    public static AdZone createFromValues(HashMap<String, String> map) {
        HashMapCaster caster = new HashMapCaster(map);
        int id = caster.getInt("id");
        String name = caster.get("name");
        int[] providers = caster.getIntArray("w");
        int frequency = caster.getInt("freq");
        boolean enabled = caster.getBool("enabled");
        return new AdZone(id, name, providers, frequency, enabled);
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdZone adZone = (AdZone) o;

        if (id != adZone.id) return false;
        if (frequency != adZone.frequency) return false;
        if (enabled != adZone.enabled) return false;
        if (name != null ? !name.equals(adZone.name) : adZone.name != null) return false;
        if (!waterfall.equals(adZone.waterfall)) return false;
        if (rewardedObject != null ? !rewardedObject.equals(adZone.rewardedObject) : adZone.rewardedObject != null)
            return false;
        if (IAPOfferObject != null ? !IAPOfferObject.equals(adZone.IAPOfferObject) : adZone.IAPOfferObject != null)
            return false;
        return virtualGoodsOfferObject != null ? virtualGoodsOfferObject.equals(adZone.virtualGoodsOfferObject) : adZone.virtualGoodsOfferObject == null;

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + waterfall.hashCode();
        // These fields are public and assignable, so the hash changes whenever one of them is
        // reassigned.
        result = 31 * result + (rewardedObject != null ? rewardedObject.hashCode() : 0);
        result = 31 * result + (IAPOfferObject != null ? IAPOfferObject.hashCode() : 0);
        result = 31 * result + (virtualGoodsOfferObject != null ? virtualGoodsOfferObject.hashCode() : 0);
        result = 31 * result + frequency;
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }
}
