/*
 * Asks the user to accept or decline a rewarded offer, either in an MRAID interstitial built from
 * a script or in a native dialog, and hands the answer to the subclass's onUserResponse. display
 * picks the path by whether an MraidConfig was given. In the MRAID path this class is the
 * interstitial's listener: loading shows it, accepting yields true, and rejecting, hiding or
 * failing to load yields false. Both views come from injected factories.
 */
package com.peltabex.mediation.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.mraid.MRAIDInterstitial;
import com.peltabex.mediation.mraid.MRAIDInterstitialListener;

import java.util.Date;

public abstract class RichMediaDialog implements MRAIDInterstitialListener {
    private static final String BASE_URL = "http://www.fusepowered.com";
    private static final int BACKGROUND_COLOR = 0;

    @Nullable final MraidConfig mMraidConfig;
    @NonNull final DialogConfig mDialogConfig;
    private final MRaidInterstitialFactory mMraidInterstitialFactory;
    private final DialogFactory mDialogFactory;

    private Date mStartTime;
    /**
     * Holds the interstitial from creation through its callbacks; while it is non-null
     * createAndShowRichMedia builds no new one.
     */
    @Nullable MRAIDInterstitial mMraidInterstitial;

    public RichMediaDialog(@Nullable MraidConfig mraidConfig, @NonNull DialogConfig dialogConfig,
                    @NonNull MRaidInterstitialFactory mraidInterstitialFactory,
                    @NonNull DialogFactory dialogFactory) {
        mMraidConfig = mraidConfig;
        mDialogConfig = dialogConfig;
        mMraidInterstitialFactory = mraidInterstitialFactory;
        mDialogFactory = dialogFactory;
    }

    protected abstract void onUserResponse(boolean yes);

    void display(@NonNull Activity activity) {
        mStartTime = new Date();

        if (mMraidConfig != null) {
            createAndShowRichMedia(activity);
        } else {
            createAndShowDialog(activity);
        }
    }

    /**
     * Repeats the config check because it can be called without going through display.
     */
    void createAndShowRichMedia(Activity activity) {
        if (mMraidConfig == null) {
            return;
        }

        // Don't reshow preloaded ads.
        if (mMraidInterstitial == null) {
            // Only creates the interstitial; it is shown later, in mraidInterstitialLoaded, once
            // it reports that it has loaded.
            createMraidInterstitial(activity);
        }
    }

    void createMraidInterstitial(Activity activity) {
        if (mMraidConfig == null) {
            return;
        }

        // Passing this as the listener routes the load, accept, reject and hide callbacks below
        // back to this dialog.
        mMraidInterstitial = mMraidInterstitialFactory.createInterstitial(activity, BASE_URL,
                mMraidConfig.script, BACKGROUND_COLOR, new String[]{}, this, null);
    }


    void createAndShowDialog(Activity activity) {
        // A null continueText means the two-button offer built from yes and no texts; otherwise a
        // single continue confirmation is shown. The DialogConfig constructors fill exactly one of
        // these shapes.
        if (mDialogConfig.continueText == null) {
            mDialogFactory.showRewardedOfferDialog(activity, mDialogConfig.message, mDialogConfig.yesText,
                    mDialogConfig.noText, this);
        } else {
            mDialogFactory.showRewardedConfirmationDialog(activity, mDialogConfig.continueText,
                    mDialogConfig.message, this);
        }
    }

    /**
     * Shows the stored interstitial, not the one passed in.
     */
    @Override
    public void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial) {
        mMraidInterstitial.show();
    }

    @Override
    public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {
    }

    /**
     * Closing the interstitial counts as a decline.
     */
    @Override
    public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
        onUserResponse(false);
    }

    @Override
    public void mraidInterstitialFailedToLoad(MRAIDInterstitial mraidInterstitial) {
        // The failed interstitial is dropped, so a later display creates a new one, and the
        // failure is reported as a decline.
        mMraidInterstitial = null;
        onUserResponse(false);
    }

    @Override
    public void mraidInterstitialAcceptPressed(MRAIDInterstitial mraidInterstitial) {
        onUserResponse(true);
    }

    @Override
    public void mraidInterstitialRejectPressed(MRAIDInterstitial mraidInterstitial) {
        onUserResponse(false);
    }

    @Override
    public void mraidInterstitialReplayVideoPressed(MRAIDInterstitial mraidInterstitial) {
    }

    public static class MraidConfig {
        @NonNull public final String script;

        public MraidConfig(@NonNull String script) {
            this.script = script;
        }
    }

    /**
     * Each constructor fills one shape and nulls the other's fields, and createAndShowDialog tells
     * the shapes apart by continueText alone.
     */
    public static class DialogConfig {
        @Nullable public final String continueText;
        @Nullable public final String yesText;
        @Nullable public final String noText;
        @NonNull public final String message;

        public DialogConfig(@NonNull String yesText, @NonNull String noText, @NonNull String message) {
            this.yesText = yesText;
            this.noText = noText;
            this.message = message;
            continueText = null;
        }

        public DialogConfig(@NonNull String continueText, @NonNull String message) {
            this.continueText = continueText;
            yesText = null;
            noText = null;
            this.message = message;
        }
    }
}
