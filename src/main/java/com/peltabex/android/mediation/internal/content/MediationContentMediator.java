/*
 * Serves mediated SDK ads as marketing content, keyed by each content model's ad zone. Content is
 * accepted only for zones the SDK already knows. It is then preloaded: buildContentView asks the
 * SDK to preload the zone, and onAdAvailabilityResponse later marks the matching pending content
 * loaded. displayContent claims a single display slot and shows the zone's ad; the show, reward
 * and close callbacks act on the content in that slot, and close or display failure frees it. The
 * preload list and the slot are changed only under the instance lock.
 */
package com.peltabex.android.mediation.internal.content;

import android.app.FragmentManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.squareup.otto.Bus;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementActivity;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class MediationContentMediator extends PeltabexContentMediator<MediationContentModel> {

    private static final String DEBUG_SECRET = "_";

    private static final String CONTENT_PROVIDER = "fuse";

    public static final String LOG_TAG = "MediationContentMediator";

    private PeltabexLogger mLogger;

    private Bus mBus;

    private static final HashMap<String, String> sShowOptions = new HashMap<String, String>() {{
        put("FuseRewardedAdOptionKey_ShowPreRoll", Boolean.FALSE.toString());
        put("FuseRewardedAdOptionKey_ShowPostRoll", Boolean.FALSE.toString());
    }};

    /**
     * Content waiting for a preload answer; each content object appears at most once and is
     * removed when an answer for its zone arrives.
     */
    private ArrayList<MarketingContent<MediationContentModel>> mPreloadingContentList = new ArrayList<>();
    /**
     * The single display slot; it is non-null from displayContent until onAdWillClose.
     */
    private MarketingContent<MediationContentModel> mDisplayingContent = null;

    public MediationContentMediator(PeltabexLogger logger, Bus bus) {
        mLogger = logger;
        mBus = bus;
    }

    @Override
    public MediationContentModel buildContentModel(MarketingContent<MediationContentModel> content,
                                                   MarketingContentActions.MarketingContentActionContext context,
                                                   JsonObject rawContentModel) {

        MediationContentModel contentModel = null;

        try {
            // A parse failure is logged and leaves the model null, which the check below then
            // rejects.
            contentModel = MediationContentModel.from(rawContentModel, context.mGson);

        } catch (IOException e) {
            mLogger.e(LOG_TAG, "Failed to parse content model", e);
        }

        // A null or empty zone list from the SDK rejects every model, so no content is built
        // before the SDK reports its zones.
        final String[] knownZones = FuseSDK.getKnownAdZones();
        if (contentModel != null &&
                knownZones != null &&
                knownZones.length != 0 &&
                Arrays.asList(knownZones).contains(contentModel.getZone())) {
            return contentModel;
        } else {
            mLogger.e(LOG_TAG, "Failed to construct content model containing invalid zone");
            return null;
        }
    }

    @Override
    public synchronized View buildContentView(MarketingContent<MediationContentModel> content,
                                              MarketingContentActions.MarketingContentActionContext context) {

        final String zoneId = content.getContentModel().getZone();

        // If an ad is already available for this zone, mark the content loaded right away
        if (FuseSDK.isAdAvailableForZoneID(zoneId)) {
            mLogger.i(LOG_TAG, "Ad already available for zone " + zoneId + ". Marking loaded");
            content.markLoaded(mBus);
            return null;
        }

        // Content already pending is not preloaded twice; the view is null either way, and
        // readiness is signalled through markLoaded.
        if (!mPreloadingContentList.contains(content)) {
            mPreloadingContentList.add(content);
            FuseSDK.preloadAdForZoneID(zoneId);
        } else {
            mLogger.w(LOG_TAG, "Failed to build content because other content is being loaded");
        }

        return null;
    }

    @Override
    public synchronized boolean hasContentReady(MarketingContent<MediationContentModel> content) {
        // Asks the SDK on each call rather than tracking preload results locally.
        return FuseSDK.isAdAvailableForZoneID(content.getContentModel().getZone());
    }

    @Override
    public void startManagement(PeltabexBillboard.AttachParameters options,
                                MarketingContent<MediationContentModel> content,
                                Context context) {

        // Management runs in the shared billboard activity; nothing specific to mediation happens
        // here.
        BillboardManagementActivity.start(options, content, context);
    }

    @Override
    public synchronized void displayContent(final MarketingContent<MediationContentModel> content,
                                            FragmentManager fragmentManager,
                                            BillboardFragment billboardFragment) {

        // Only one ad can be shown at a time. onAdWillClose or onAdFailedToDisplay frees the slot.
        // Pre-roll and post-roll are turned off, and in-app clickthrough follows the model.
        if (mDisplayingContent == null) {
            mDisplayingContent = content;

            FuseSDK.showAdForZoneID(content.getContentModel().getZone(), new HashMap<String, String>() {{
                put("FuseRewardedAdOptionKey_ShowPreRoll", Boolean.FALSE.toString());
                put("FuseRewardedAdOptionKey_ShowPostRoll", Boolean.FALSE.toString());
                put("FuseSDKOption_ShowClickthroughInApp", content.getContentModel().getUseInAppBrowser() ? "true" : "false");
            }});

        } else {
            mLogger.w(LOG_TAG, "Failed to display content because other content is currently displayed");
        }
    }

    @Override
    public void hideContent(MarketingContent<MediationContentModel> content,
                            FragmentManager fragmentManager,
                            BillboardFragment billboardFragment) {

    }

    @Override
    public String getContentProvider() {
        return CONTENT_PROVIDER;
    }

    /**************************************************************************************
     Fuse Listener methods
     **************************************************************************************/
    public void onAdAvailabilityResponse(boolean isAdAvailable, String zoneId, int errorNumber) {
        synchronized (this) {
            mLogger.i(LOG_TAG, "onAdAvailabilityResponse available=" + isAdAvailable + " adZone=" + zoneId + " error=" + errorNumber);

            // Each response settles at most one pending content: the first whose zone matches,
            // which is removed whether or not its ad loaded.
            Iterator<MarketingContent<MediationContentModel>> iterator = mPreloadingContentList.iterator();

            MarketingContent<MediationContentModel> preloadedContent = null;
            while (iterator.hasNext()) {
                preloadedContent = iterator.next();

                if (preloadedContent.getContentModel().getZone().equals(zoneId)) {
                    // The content is marked loaded only if the ad is available and the error
                    // number equals FuseError.NONE's value; otherwise it stays unloaded.
                    if (isAdAvailable && errorNumber == FuseError.NONE.getValue()) {
                        preloadedContent.markLoaded(mBus);
                    } else {
                        mLogger.w(LOG_TAG, "Failed to load mediated content");
                    }

                    iterator.remove();
                    break;
                }
            }

            // preloadedContent stays null only when the list was empty, since every loop pass
            // assigns it.
            if (preloadedContent == null) {
                mLogger.w(LOG_TAG, "Unexpected onAdAvailabilityResponse received while no content preload is in progress");
            }
        }
    }

    public void onAdFailedToDisplay() {
        mLogger.w(LOG_TAG, "onAdFailedToDisplay");
        // A failed display may get no close, so it ends the display as a close does and frees the
        // slot.
        onAdWillClose();
    }

    public void onAdDidShow() {
        mLogger.i(LOG_TAG, "onAdDidShow");
        // Reads the slot once, so the null check and the action call use the same reference even
        // if a close runs concurrently.
        final MarketingContent<MediationContentModel> displayingContent = mDisplayingContent;
        if (displayingContent != null) {
            displayingContent.executeActions("content_displayed");

        } else {
            mLogger.w(LOG_TAG, "Unexpected onAdDidShow received while no content show is in progress");
        }
    }

    public void onRewardedAdCompleteWithObject() {
        mLogger.i(LOG_TAG, "onRewardedAdCompleteWithObject");
        final MarketingContent<MediationContentModel> displayingContent = mDisplayingContent;
        if (displayingContent != null) {
            // onAdWillClose reads this flag to choose the reward trigger.
            displayingContent.markRewardGranted();

        } else {
            mLogger.w(LOG_TAG, "Unexpected onRewardedAdCompleteWithObject received while no content is displayed");
        }
    }

    public synchronized void onAdWillClose() {
        mLogger.i(LOG_TAG, "onAdWillClose");
        if (mDisplayingContent != null) {
            String trigger = null;

            // Example: with a reward granted and the model's reward trigger set, that trigger is
            // used; with a reward granted and the trigger empty, or with no reward,
            // content_dismissed is used.
            if (mDisplayingContent.isRewardGranted()) {
                trigger = mDisplayingContent.getContentModel().getTriggerContentDismissedWithReward();
            }

            trigger = TextUtils.isEmpty(trigger) ? "content_dismissed" : trigger;
            mDisplayingContent.executeActions(trigger);

            // Clearing the slot after the actions lets displayContent accept the next content.
            mDisplayingContent = null;

        } else {
            mLogger.w(LOG_TAG, "Unexpected onAdWillClose received while no content is displayed");
        }
    }
}
