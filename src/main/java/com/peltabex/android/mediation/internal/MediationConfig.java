package com.peltabex.android.mediation.internal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "fuse" partner config that the host hands to {@link Mediation}.
 */
class MediationConfig {

    private static final String GAME_ID_KEY = "game_id"; // the SDK's game id
    private static final String MAX_INIT_RETRIES_KEY = "max_init_retries"; // session retries after the first request
    private static final String SDK_PLUGIN_KEY = "sdk_plugin"; // <sdk language>:<version>, example: cocos2dx:0.9.3

    @SerializedName(GAME_ID_KEY)
    @Expose
    String gameId;

    @SerializedName(MAX_INIT_RETRIES_KEY)
    @Expose
    int maxInitRetries;

    @SerializedName(SDK_PLUGIN_KEY)
    @Expose
    String sdkPlugin;
}
