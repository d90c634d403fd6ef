package com.peltabex.mediation;

import com.peltabex.mediation.data.Reward;

/**
 * Callbacks from {@link FuseSDK}, all on the main thread.
 */
public interface FuseSDKListener {
    void sessionStartReceived();

    void sessionLoginError(FuseError error);

    /** One answer per preload; error is 0 unless the zone is unknown. */
    void adAvailabilityResponse(boolean available, String zone, int error);

    void adDidShow();

    void adFailedToDisplay();

    void rewardedAdCompleteWithObject(Reward reward);

    void adWillClose();
}
