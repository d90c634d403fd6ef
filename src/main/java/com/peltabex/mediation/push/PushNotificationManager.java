package com.peltabex.mediation.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.PersistentStorage;
import com.peltabex.mediation.util.StringUtil;

public class PushNotificationManager {

    private static final String TAG = "PushNotificationManager";

    @Nullable
    private static PushNotificationManager sInstance = null;

    @NonNull
    private final API mApi;

    @NonNull
    private final PersistentStorage mPersistentStorage;

    @NonNull
    private final ActivityProvider mActivityProvider;

    @NonNull
    private final FuseSDKListener mListener;

    @Nullable
    private static String mGcmToken;
    @Nullable private static String queuedGCMToken;

    /**
     * Once we receive the GCM token, we will keep it in a queue till the session is started. Once
     * the session is started and we receive the token, we will report it back to our servers
     */
    private boolean hasSessionStarted = false;

    private PushNotificationManager(@NonNull API api, @NonNull PersistentStorage storage, @NonNull ActivityProvider activityProvider,
                                    @NonNull FuseSDKListener listener) {
        mApi = api;
        mPersistentStorage = storage;
        mActivityProvider = activityProvider;
        mListener = listener;
    }

    @Nullable
    public static PushNotificationManager getInstance() {
        return sInstance;
    }

    public static PushNotificationManager init(@NonNull API api, @NonNull PersistentStorage persistentStorage, @NonNull ActivityProvider activityProvider,
                                               @NonNull FuseSDKListener listener) {
        // Each call replaces the instance, so hasSessionStarted is false again and tokens queue
        // until onSessionStarted is called on the new instance.
        sInstance = new PushNotificationManager(api, persistentStorage, activityProvider, listener);
        return sInstance;
    }


    /**
     * Use this method to register for push notifications. The callback (FuseSDKListener.didReceiveGCMRegistrationToken) will
     * be called once the registration is complete
     * @param openIntent The intent to fire when the push notification is opened by the user. If null is passed, the main
     *                   activity will be launched
     * @param smallIconID The icon to be shown on the push notification
     * @param largeIconID The icon to be shown in the notification drawer; falls back to smallIconID if not positive
     * @param senderID GCM Sender ID
     */
    public void registerForPush(@Nullable Intent openIntent, int smallIconID, int largeIconID, String... senderID) {

        // At least one sender ID is required; the first one is stored
        if(senderID.length == 0 ) {
            FuseLog.public_e(TAG, "Can not register for push notifications due to invalid parameters");
            return;
        }

        Activity currentActivity = mActivityProvider.get();

        // An activity is needed only for the open-intent and icon fallbacks; with both supplied, a
        // null activity still lets registration proceed here.
        if (openIntent == null) {
            if(currentActivity != null) {
                Context context = currentActivity;
                PackageManager pm = context.getPackageManager();
                openIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            } else {
                FuseLog.public_e(TAG, "Can not register for push notifications due to invalid activity");
                return ;
            }
        }

        if ( smallIconID <= 0 ) {
            if (currentActivity != null) {
                smallIconID = currentActivity.getApplicationInfo().icon;
            } else {
                FuseLog.public_e(TAG, "Can not register for push notifications due to invalid activity");
                return ;
            }
        }

        // If a token is already cached locally it is reused; otherwise a new token is requested from GCM.
        String cachedToken = getStoredRegistrationID();

        // The intent is stored as a URI string because persistent storage keeps plain values.
        String gcmIntent = openIntent.toUri(0);
        mPersistentStorage.setValue("GCM_Open_Intent", gcmIntent);
        // Only the first sender ID is persisted, but every ID is passed on when a new token is
        // requested.
        mPersistentStorage.setValue("GCM_Sender_Id", senderID[0]);
        mPersistentStorage.setValue("GCM_Icon_Id", smallIconID);
        // This uses smallIconID after its fallback. For example, smallIconID 0 and largeIconID 0
        // both become the application icon.
        mPersistentStorage.setValue("GCM_Drawer_Icon_Id", largeIconID > 0 ? largeIconID : smallIconID);

        // A cached token still goes through onGCMTokenReceived, so the listener fires only once a
        // session has started.
        if(StringUtil.isNullOrEmpty(cachedToken)) {
            requestGCMToken(senderID);
        } else {
            onGCMTokenReceived(cachedToken);
        }
    }

    private void requestGCMToken(String[] senderID) {
        Activity currentActivity = mActivityProvider.get();

        if(currentActivity == null) {
            FuseLog.public_e(TAG, "Could not register for push notifications as no valid activity was found");
            return;
        }

        FuseGCMRegistrar.register(currentActivity, senderID);
    }

    private String getStoredRegistrationID() {
        return mPersistentStorage.getValue("GCM_Token");
    }

    // The callback method called on receiving the GCM token.
    public static void onGCMTokenReceived(@NonNull String token) {
        FuseLog.d(TAG, "Received GCM Token: " + token);
        mGcmToken = token;
        PushNotificationManager instance = PushNotificationManager.getInstance();
        if(instance != null && instance.hasSessionStarted) {
            instance.acceptNewGCMToken(token);
        } else {
            queuedGCMToken = token;
        }
    }

    private void acceptNewGCMToken(@NonNull String token) {
        mApi.registerPushNotificationToken(token, null);
        mListener.didReceiveGCMRegistrationToken(token);
    }

    public void onSessionStarted() {
        hasSessionStarted = true;
        if(!StringUtil.isNullOrEmpty(queuedGCMToken)) {
            // The queued token is delivered once and then cleared, so it is not registered twice.
            // Tokens arriving after this go straight through.
            acceptNewGCMToken(queuedGCMToken);
            queuedGCMToken = null;
        }
    }

    public void clearCachedPushToken() {
        // Only the persisted token is cleared. mGcmToken in memory stays set, so click reports
        // keep sending it.
        mPersistentStorage.setValue("GCM_Token", null);
    }

    /**
     * Use this method to report to the backend when the user clicks on the push notification. The click is
     * only reported if a session has already started; otherwise it is ignored.
     * @param notificationId The ID of notification that was clicked
     */
    public static void onNotificationClicked(@NonNull String notificationId) {
        PushNotificationManager instance = PushNotificationManager.getInstance();
        if(instance != null && instance.hasSessionStarted) {
            instance.reportNotificationOpened(notificationId);
        }
    }

    private void reportNotificationOpened(String notificationId) {
        // An empty string is sent when no token has arrived in this process.
        mApi.reportPushNotificationClicked(notificationId, mGcmToken == null ? "" : mGcmToken , null);
    }
}
