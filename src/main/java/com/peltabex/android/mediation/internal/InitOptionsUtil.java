package com.peltabex.android.mediation.internal;

import android.content.Context;

import java.util.HashMap;

/**
 * Builds the options passed to FuseSDK.init.
 */
final class InitOptionsUtil {

    private InitOptionsUtil() {
    }

    /**
     * @return a new, mutable options map, which the caller fills in
     */
    static HashMap<String, String> create(Context context) {
        return new HashMap<String, String>();
    }
}
