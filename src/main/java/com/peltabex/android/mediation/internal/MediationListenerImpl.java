/*
 * Adapts FuseSDK's callbacks to the mediation layer. The two session outcomes go to the Mediation
 * object and the five ad events go to the content mediator, each as one direct call. Both targets
 * are fixed at construction.
 */
package com.peltabex.android.mediation.internal;

import com.peltabex.android.mediation.internal.content.MediationContentMediator;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.data.Reward;

/**
 * Passes FuseSDK's session callbacks to {@link Mediation} and its ad callbacks to the content
 * mediator.
 */
class MediationListenerImpl implements FuseSDKListener {
    private final Mediation mMediation;
    private final MediationContentMediator mMediator;

    MediationListenerImpl(Mediation mediation, MediationContentMediator mediator) {
        mMediation = mediation;
        mMediator = mediator;
    }

    @Override
    public void sessionStartReceived() {
        mMediation.onSessionStartReceived();
    }

    @Override
    public void sessionLoginError(FuseError error) {
        mMediation.onSessionLoginError(error);
    }

    @Override
    public void adAvailabilityResponse(boolean available, String zone, int error) {
        mMediator.onAdAvailabilityResponse(available, zone, error);
    }

    @Override
    public void adDidShow() {
        mMediator.onAdDidShow();
    }

    @Override
    public void adFailedToDisplay() {
        mMediator.onAdFailedToDisplay();
    }

    @Override
    public void rewardedAdCompleteWithObject(Reward reward) {
        // The mediator's method takes no arguments, so the Reward object goes no further than
        // here.
        mMediator.onRewardedAdCompleteWithObject();
    }

    @Override
    public void adWillClose() {
        mMediator.onAdWillClose();
    }
}
