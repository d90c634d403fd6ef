/*
 * Holds one piece of MRAID content shared by a group of adapters: network id, zones, adapters,
 * campaign and serve ids, and an optional expiry timer. A positive ttl schedules a one-shot task
 * at construction. When the task fires, on the Timer's own thread, it passes the current zone
 * array to the ExpiryListener, which looks the entry up by network and zones. removeZone narrows
 * both zones and adapters, and stopTimer cancels any pending expiry.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class SharedAdParameters {
    final int networkId;

    /**
     * Not final because removeZone replaces the array with the adapters that remain.
     */
    @NonNull AdAdapter[] adAdapters;
    /**
     * One Timer per instance, created with the object even when ttlMS is 0; stopTimer cancels it.
     */
    @NonNull private Timer expiryTimer = new Timer();
    @Nullable int[] zoneIds;
    @Nullable final Integer campaignId;
    @Nullable final String serveId;
    @NonNull private final ExpiryListener listener;


    SharedAdParameters(int networkId, @Nullable int[] zoneIds, @NonNull AdAdapter[] adAdapters, @Nullable Integer campaignId, @Nullable String serveId,
                       long ttlMS, @NonNull ExpiryListener listener) {
        this.networkId = networkId;
        this.zoneIds = zoneIds;
        this.adAdapters = adAdapters;
        this.campaignId = campaignId;
        this.serveId = serveId;
        this.listener = listener;
        if (ttlMS > 0) {
            startTimer(ttlMS);
        }
    }

    /**
     * Returns early when the zone is absent, so the arrays are rebuilt only when something is
     * removed. Example: {3,5,7} minus 5 gives {3,7}.
     */
    public void removeZone(int oldZone) {
        if (zoneIds != null && zoneIds.length > 0) {
            // nothing to remove if the zone isn't present
            boolean found = false;
            for (int zone : zoneIds) {
                if (zone == oldZone) {
                    found = true;
                    break;
                }
            }
            if (!found) return;
            // Sized for exactly one removal, which the search above guarantees is possible.
            int[] newZones = new int[zoneIds.length - 1];
            int p = 0;
        for (int i = 0; i < zoneIds.length; ++i) {
                if (zoneIds[i] != oldZone) newZones[p++] = zoneIds[i];
            }
            zoneIds = newZones;
            // The removed zone's adapters leave too, so this entry's expiry or consumption no
            // longer reaches them.
            ArrayList<AdAdapter> keptAdapters = new ArrayList<>();
            for (AdAdapter adapter : adAdapters) {
                // Boxing oldZone compares by value, and adapters whose zone id is null are always
                // kept.
                if (!Integer.valueOf(oldZone).equals(adapter.getID().zoneId)) keptAdapters.add(adapter);
            }
            adAdapters = keptAdapters.toArray(new AdAdapter[0]);
        }
    }

    interface ExpiryListener {
        void onContentExpired(int networkId, int[] zones, long ttlMS);
    }



    /**
     * After cancel this Timer cannot schedule again, so a stopped instance can never restart its
     * expiry.
     */
    void stopTimer() {
        expiryTimer.cancel();
        expiryTimer.purge();
    }

    private void startTimer(final long ttlMS) {
        expiryTimer.schedule( new TimerTask() {
            @Override public void run() {
                onContentExpired(ttlMS);
            }
        }, ttlMS );
    }

    /**
     * zoneIds is read when the task fires, so zones removed after scheduling are already missing
     * from the key passed back.
     */
    private void onContentExpired(long ttlMS) {
        listener.onContentExpired(networkId, zoneIds, ttlMS);

    }
}
