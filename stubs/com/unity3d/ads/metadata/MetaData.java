// Stand-in for the Unity Ads SDK (not the real SDK): only what UnityAdsAdAdapter calls.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();
    private final Map<String, Object> pending = new HashMap<>();

    public MetaData(Context context) { }

    public void set(String key, Object value) {
        pending.put(key, value);
    }

    /** Reads the committed value. */
    public Object get(String key) {
        return committed.get(key);
    }

    public void commit() {
        committed.putAll(pending);
        pending.clear();
    }
}
