/*
 * Tracks the MRAID content last announced for each network id and zone list, so that a later
 * consumption or expiry reaches every adapter that shares that content. updateParameters is the
 * entry point: it discards an entry with exactly the same id and zones, and detaches the update's
 * zones from other entries of the same network. Then, only when the values mark the content as
 * MRAID, it stores a new SharedAdParameters whose timer may later call back onContentExpired.
 * onContentConsumed and onContentExpired remove the entry and flag its adapters. All three are
 * synchronized on the manager because expiry arrives on the entry's Timer thread.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MRaidParameterManager implements AdAdapter.AdBodyListener, SharedAdParameters.ExpiryListener {
    @Nullable private Listener listener;
    /**
     * Keys compare the network id and the zone contents, so a lookup needs an equal zone array,
     * not the same instance, and a null zone list is keyed like an empty one.
     */
    @NonNull
    private HashMap<IdZonesPair, SharedAdParameters> sharedAdParamsMap = new HashMap<>();

    /**
     * Every callback checks for a null listener, so events raised before this is called are
     * dropped, not queued.
     */
    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    public synchronized void updateParameters(AdAdapterParameters parameters, AdAdapter[] adapters) {
        //can't update if we have something playing with an id matching a zone
        SharedAdParameters oldParams = sharedAdParamsMap.remove(new IdZonesPair(parameters.id, parameters.zoneIds));

        //there was already an in play adapter, discard it
        if (oldParams != null) {
            // Without cancelling, the old timer could still fire later and remove the replacement
            // stored below under the same key.
            oldParams.stopTimer();
            if (listener != null) {
                listener.onContentDiscarded(parameters.id, oldParams.serveId, oldParams.campaignId, oldParams.zoneIds);
            }
        }

        // we couldnt find something in play with an exact match of network and zones, search
        // one more time and remove ourselves from the content if we match
        if (oldParams == null && parameters.zoneIds != null) {
            for (int zoneId : parameters.zoneIds) {
                // Iterating a copy of the key set lets the loop remove and re-put entries without
                // breaking iteration of the live map.
                for (IdZonesPair p : new ArrayList<>(sharedAdParamsMap.keySet())) {
                    // Example: an update for network 4 with zones {5} finds the entry keyed (4,
                    // {3,5,7}) and leaves it keyed (4, {3,7}), without the zone-5 adapters.
                    if (p.networkId == parameters.id && p.containsZone(zoneId)) {
                        // removeZone replaces the value's array, so the entry is put back under a
                        // key of its remaining zones, where expiry and consumption look for it.
                        SharedAdParameters shared = sharedAdParamsMap.remove(p);
                        shared.removeZone(zoneId);
                        sharedAdParamsMap.put(new IdZonesPair(p.networkId, shared.zoneIds), shared);
                    }
                }
            }
        }

        // Non-MRAID updates stop here, so stale content has been cleared but nothing new is stored
        // or reported.
        if (!"1".equals(parameters.values.get("is_mraid"))) return;

        String serveId = parameters.values.get("serve_id");
        // A missing or non-numeric campaign_id leaves campaignId null instead of failing the
        // update.
        Integer campaignId = null;
        try {
            String campaignStr = parameters.values.get("campaign_id");
            if (campaignStr != null) {
                campaignId = Integer.parseInt(campaignStr);
            }
        } catch (Exception ignore) { }

        // ttl_s is in seconds and may be fractional: "2.5" gives 2500 ms. A missing value makes
        // parseFloat throw and is logged as unparseable, leaving 0, and SharedAdParameters starts
        // no timer for a ttl of 0 or less.
        long ttlMS = 0;
        String ttlStr = parameters.values.get("ttl_s");
        try{
            // The cast truncates any fraction of a millisecond; a negative ttl passes through but
            // starts no timer.
            ttlMS = (long) (1000 * Float.parseFloat(ttlStr));
            if (ttlMS > 0) FuseLog.v("SharedAdParameters", parameters.id + " <- content will expire in " + ttlMS + "ms");
        } catch (Exception e) {
            FuseLog.e("SharedAdParameters", parameters.id + " <- Could not parse ttl value: " + ttlStr);
        }

        //this is live content and should been given attention
        sharedAdParamsMap.put(new IdZonesPair(parameters.id, parameters.zoneIds), new SharedAdParameters(parameters.id, parameters.zoneIds, adapters, campaignId, serveId, ttlMS, this));

        // Reported only for MRAID content, after the new entry is already in the map.
        if (listener != null) {
            listener.onParametersUpdated(parameters.id, serveId, campaignId, parameters.zoneIds);
        }
    }

    /**
     * Takes the first entry of the adapter's network whose zones include the adapter's zone; a
     * null zone id matches only an entry with no zones. Breaking right after the remove keeps the
     * key-set iteration from continuing over a modified map.
     */
    @Override
    public synchronized void onContentConsumed(AdAdapterIdentifier identifier) {
        SharedAdParameters consumed = null;
        for (IdZonesPair p : sharedAdParamsMap.keySet()) {
            if (p.networkId == identifier.adapterId && p.containsZone(identifier.zoneId)) {
                consumed = sharedAdParamsMap.remove(p);
                break;
            }
        }

        // Cancelling keeps the consumed entry's timer from firing later against a new entry stored
        // under the same key.
        if (consumed != null) {
            consumed.stopTimer();
            for (AdAdapter adapter : consumed.adAdapters) {
                adapter.setIsConsumed(true);
            }
        }
    }

    /**
     * ttlMS is passed through only for the report, and the expiry time reported is the wall clock
     * at the moment the timer fires.
     */
    @Override
    public synchronized void onContentExpired(int networkId, int[] zones, long ttlMS) {
        // Called from the Timer thread, hence synchronized with the main thread's updates. It
        // matches only if the zone array has the same contents as the key.
        SharedAdParameters expiree = sharedAdParamsMap.remove(new IdZonesPair(networkId, zones));

        // Null when the entry was already consumed or replaced before its timer fired; then
        // nothing is flagged or reported.
        if (expiree != null) {
            for (AdAdapter adapter : expiree.adAdapters) {
                adapter.setContentExpired();
            }

            if (listener != null) {
                listener.onContentExpired(networkId, expiree.serveId, expiree.campaignId, System.currentTimeMillis(), ttlMS);
            }
        }
    }

    /**
     * Map key pairing a network id with its zone array, with value-based equality.
     */
    private static class IdZonesPair {
        final int networkId;
        @NonNull public final int[] zones;

        IdZonesPair(int networkId, @Nullable int[] zones) {
            this.networkId = networkId;
            // Turning null into an empty array lets equals, hashCode and containsZone skip null
            // checks.
            this.zones = zones == null ? new int[0] : zones;
        }

        /**
         * Example: zones {3} matches 3 but not 4; zones {} matches only null. A non-null match is
         * unboxed, so values are compared, not references.
         */
        boolean containsZone(Integer match) {
            if (match == null) {
                return zones.length == 0;
            } else {
                for (int zone : zones) {
                    if (zone == match) return true;
                }
                return false;
            }
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IdZonesPair that = (IdZonesPair) o;

            return networkId == that.networkId && Arrays.equals(zones, that.zones);
        }

        /**
         * Built from the same fields as equals, array contents included, so equal keys land in the
         * same bucket.
         */
        @Override public int hashCode() {
            int result = Arrays.hashCode(zones);
            result = 31 * result + networkId;
            return result;
        }
    }

    /**
     * serveId and campaignId are null when the update lacked or could not parse them.
     */
    public interface Listener {
        void onContentDiscarded(int networkId, @Nullable String serveId, @Nullable Integer campaignId, @Nullable int[] zones);
        void onContentExpired(int networkId, @Nullable String serveId, @Nullable Integer campaignId, long expiredAt, long ttlMS);
        void onParametersUpdated(int networkId, @Nullable String serveId, @Nullable Integer campaignId, @Nullable int[] zones);
    }
}
