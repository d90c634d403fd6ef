package com.peltabex.android.mediation.internal.content;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * The marketing content model of mediated content: the ad zone to show and what to do around it.
 */
public class MediationContentModel {

    private static final String ZONE_KEY = "zone"; // ad zone name, example: interstitial
    private static final String USE_IN_APP_BROWSER_KEY = "use_in_app_browser"; // open clickthroughs in the app
    private static final String TRIGGER_CONTENT_DISMISSED_WITH_REWARD_KEY = "trigger_content_dismissed_with_reward"; // trigger run when a rewarded ad closes

    @SerializedName(ZONE_KEY)
    @Expose
    private String mZone;

    @SerializedName(USE_IN_APP_BROWSER_KEY)
    @Expose
    private boolean mUseInAppBrowser;

    @SerializedName(TRIGGER_CONTENT_DISMISSED_WITH_REWARD_KEY)
    @Expose
    private String mTriggerContentDismissedWithReward;

    /**
     * @throws IOException when the JSON cannot be read as a content model
     */
    public static MediationContentModel from(JsonElement json, Gson gson) throws IOException {
        try {
            return gson.fromJson(json, MediationContentModel.class);
        } catch (JsonParseException e) {
            throw new IOException("Invalid mediation content model: " + json, e);
        }
    }

    public String getZone() {
        return mZone;
    }

    public boolean getUseInAppBrowser() {
        return mUseInAppBrowser;
    }

    public String getTriggerContentDismissedWithReward() {
        return mTriggerContentDismissedWithReward;
    }
}
