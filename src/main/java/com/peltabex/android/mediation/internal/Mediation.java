/*
 * Drives start-up of the mediation SDK as the "fuse" partner and keeps its GDPR state in step with
 * the user's privacy settings. Start-up needs two inputs that may arrive in either order: the
 * partner config through onPartnerInitConfig, and a live Activity through lifecycle events on the
 * bus. Whichever arrives second lets initInternalSdk send the init request. On success the partner
 * is marked initialized, the content mediator is registered and the GDPR state is pushed; on login
 * error the waiting flag is cleared and init is tried again, up to the config's retry limit.
 * Shared state is guarded by the instance lock.
 */
package com.peltabex.android.mediation.internal;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.PeltabexLifeCycleTracker;
import com.peltabex.android.analytics.internal.session.UserSession;
import com.peltabex.android.analytics.session.PeltabexUser;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketplace.internal.partner.PeltabexPartner;
import com.peltabex.android.marketplace.internal.partner.PeltabexPartnerInitializer;
import com.peltabex.android.mediation.internal.content.MediationContentMediator;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.gdpr.GdprState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class Mediation implements PeltabexPartner, PeltabexPartnerInitializer {
    private static final String PARTNER_NAME = "fuse";
    /**
     * Read once when the class loads, so getVersion always reports the bundled SDK library's
     * version.
     */
    private static final String INTERNAL_SDK_VERSION = FuseSDK.libraryVersion();

    private static final String INTERNAL_SDK_PLATFORM_TEMPLATE_PLUGIN = "peltabex-%1$s-android"; //peltabex-cocos2dx-android
    private static final String INTERNAL_SDK_PLATFORM_NATIVE = "peltabex-android";
    private static final String SDK_PLUGIN_NAME_DELIMITER = ":";

    /**
     * Returned as-is by getReflectedPropertyKeys; the one list is shared by every instance.
     */
    private static final List<String> SDK_REFLECTED_PROPERTY_KEYS = new ArrayList<String>() {{
        add("sdk.plugin");
    }};

    private static final String LOG_TAG = "Mediation";

    private PeltabexContext mPeltabex;
    private PeltabexLogger mLogger;
    private MediationConfig mCurrentConfig = null;
    private boolean mIsInitialized = false;
    private Activity mCurrentActivity = null;
    /**
     * Counts init requests sent; it is never reset, so it caps attempts over this object's whole
     * life.
     */
    private int mInitRetriesCount = 0;
    /**
     * True while an init request is outstanding; it blocks a second request until the start or
     * login-error path clears it.
     */
    private boolean mIsWaitingForInit = false;
    private MediationContentMediator mMediator;

    public Mediation(@NonNull PeltabexContext peltabex, MediationContentMediator mediator) {
        mPeltabex = peltabex;
        mLogger = peltabex.getLogger();
        mMediator = mediator;

        Bus bus = mPeltabex.getCoreComponent().bus();
        // Registering here routes lifecycle and privacy events to the @Subscribe methods below
        // from construction on.
        bus.register(this);
    }

    @Override
    public PeltabexPartnerInitializer getInitializer() {
        return this;
    }

    @Override
    public String getName() {
        return PARTNER_NAME;
    }

    @Override
    public String getVersion() {
        return INTERNAL_SDK_VERSION;
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public List<String> getReflectedPropertyKeys() {
        return SDK_REFLECTED_PROPERTY_KEYS;
    }

    @Override
    public synchronized void onPartnerInitConfig(String partnerName, JsonElement partnerData) {
        // Config is taken only before initialization; once the session has started, later configs
        // are ignored.
        if (!isInitialized()) {
            if (PARTNER_NAME.equals(partnerName) && partnerData != null) {
                try {
                    Gson gson = mPeltabex.getCoreComponent().gson();
                    // The config is kept even when init cannot proceed yet, so a later Activity
                    // event can start it.
                    mCurrentConfig = gson.fromJson(partnerData, MediationConfig.class);
                    initInternalSdk();
                } catch (JsonSyntaxException ex) {
                    mLogger.e(LOG_TAG, "Failed to initialize internal mediation SDK due to invalid partnerData", ex);
                }
            } else {
                mLogger.e(LOG_TAG, "Failed to initialize internal mediation SDK due to invalid config:"
                        + " partnerName=" + partnerName + " partnerData=" + partnerData);
            }
        }
    }

    @Subscribe
    public synchronized void handleActivityTrackEvent(PeltabexLifeCycleTracker.ActivityTrackEvent event) {
        mLogger.d(LOG_TAG, "Handling ActivityTrackEvent activity=" + event.mActivity + " activityState=" + event.mActivityState);
        boolean isFirstKnownActivity = true;

        // Lifecycle states other than the three below are ignored and never clear the stored
        // Activity.
        switch (event.mActivityState) {
            case CREATED:
            case STARTED:
            case RESUMED:
                // Only the first Activity seen triggers init from here; later ones just replace
                // the Activity used by later retries.
                isFirstKnownActivity = (mCurrentActivity == null);
                mCurrentActivity = event.mActivity;
                mLogger.d(LOG_TAG, "Set current Activity mCurrentActivity=" + mCurrentActivity
                        + " isFirstKnownActivity=" + isFirstKnownActivity);

                if (isFirstKnownActivity && !isInitialized()) {
                    initInternalSdk();
                }

                break;
        }
    }

    /**
     * Success path: registers the mediator for content and marks the partner initialized, which
     * stops further init attempts from config or lifecycle events.
     */
    synchronized void onSessionStartReceived() {
        mLogger.i(LOG_TAG, "onSessionStartReceived");
        PeltabexContentMediator.register(mPeltabex, mMediator);

        mIsInitialized = true;
        mIsWaitingForInit = false;
        final GdprState gdprState = getGdprState(mPeltabex);
        // Pushes the GDPR state as derived at this moment to the SDK.
        FuseSDK.setGDPRState(gdprState);
    }

    synchronized void onSessionLoginError(FuseError error) {
        mLogger.w(LOG_TAG, "onSessionLoginError error=" + error);
        mIsWaitingForInit = false;

        // Retries at once; initInternalSdk enforces the retry cap itself, so once the count is
        // used up this call does nothing.
        initInternalSdk();
    }

    private void initInternalSdk() {

        mLogger.i(LOG_TAG, "Initializing internal mediation SDK");
        // Local copies give the checks and the FuseSDK.init call one consistent pair of values.
        MediationConfig config = mCurrentConfig; // Capture config and activity at the start
        Activity activity = mCurrentActivity;

        // All conditions must hold: a config with a game id, an Activity, retries left and no
        // request in flight. With maxInitRetries 2, counts 0, 1 and 2 pass, so at most three
        // requests are sent.
        if (config != null &&
                !TextUtils.isEmpty(config.gameId) &&
                activity != null &&
                mInitRetriesCount <= config.maxInitRetries &&
                !mIsWaitingForInit) {

            mInitRetriesCount++;
            mIsWaitingForInit = true;
            mLogger.i(LOG_TAG, "Sending internal mediation SDK session request: sdkVersion=" + getVersion());

            // The sdkPlugin config variable will be of the format <sdk language>:<version> eg 'cocos2dx:0.9.3'
            String platform;
            // Examples: "cocos2dx:0.9.3" gives "peltabex-cocos2dx-android". A null or empty value,
            // or ":" alone (no tokens), gives "peltabex-android".
            if (!TextUtils.isEmpty(config.sdkPlugin)) {
                final StringTokenizer pluginTokens = new StringTokenizer(config.sdkPlugin, SDK_PLUGIN_NAME_DELIMITER);
                if (pluginTokens.hasMoreTokens()) {
                    final String pluginName = pluginTokens.nextToken(); // just pull the plugin name, not the plugin version
                    if (!TextUtils.isEmpty(pluginName)) {
                        //setting the format to peltabex-<sdk name>-android , ex. peltabex-cocos2dx-android
                        platform = String.format(INTERNAL_SDK_PLATFORM_TEMPLATE_PLUGIN, pluginName);
                    } else {
                        // default
                        platform = INTERNAL_SDK_PLATFORM_NATIVE;
                    }
                } else {
                    // default
                    platform = INTERNAL_SDK_PLATFORM_NATIVE;
                }
            } else {
                // default
                platform = INTERNAL_SDK_PLATFORM_NATIVE;
            }
            FuseSDK.setPlatform(platform);

            // Debug logging and the default GDPR state are added on top of the options built from
            // the context.
            final HashMap<String, String> initOptions = InitOptionsUtil.create(mPeltabex);
            if (mPeltabex.getLogger().isDebugEnabled()) {
                initOptions.put("FuseSDKOption_EnableDebugLogging", Boolean.toString(true));
            }
            final GdprState gdprState = getGdprState(mPeltabex);
            // The state is sent as its numeric value in string form, because the option map holds
            // only strings.
            initOptions.put("FuseSDKOption_DefaultGDPRState", Integer.toString(
                    gdprState.getValue()));
            FuseSDK.init(config.gameId,
                    activity,
                    initOptions,
                    createInternalListener());

            mLogger.i(LOG_TAG, "Sent internal mediation SDK session request");
        }
    }

    @Subscribe
    public void onPrivacyStateChanged(final UserSession.PrivacyStateChanged event) {
        GdprState currentState = getGdprState(mPeltabex);
        // While the SDK reports pending consent, the consent flag alone decides. For example,
        // unknown applicability with no consent derives Undefined, but it is sent as withdrawn.
        if (FuseSDK.getGDPRState() == GdprState.GDPR_PENDING_CONSENT) {
            currentState = PeltabexUser.isEnhancedPrivacyConsentGranted(mPeltabex)
                    ? GdprState.GDPR_CONSENT_GIVEN
                    : GdprState.GDPR_CONSENT_WITHDRAWN;
        }
        FuseSDK.setGDPRState(currentState);
    }

    /**
     * Derive the GDPR state from the user's enhanced privacy applicability and consent.
     *
     * @return the GDPR state
     */
    public static GdprState getGdprState(@NonNull final PeltabexContext peltabexContext) {
        // Mapping: unknown applicability gives consent-given only when consent is granted,
        // otherwise Undefined; applicability false gives NON_GDPR whatever the consent;
        // applicability true gives given or withdrawn by consent.
        GdprState gdprState = GdprState.Undefined;

        final Boolean epAppliesStatus = PeltabexUser.getEnhancedPrivacyApplicability(peltabexContext);
        final boolean epConsentGranted = PeltabexUser.isEnhancedPrivacyConsentGranted(peltabexContext);

        if (epAppliesStatus == null) {
            if (epConsentGranted) {
                gdprState = GdprState.GDPR_CONSENT_GIVEN;
            }
        } else if (!epAppliesStatus) {
            gdprState = GdprState.NON_GDPR;
        } else {
            if (epConsentGranted) {
                gdprState = GdprState.GDPR_CONSENT_GIVEN;
            } else {
                gdprState = GdprState.GDPR_CONSENT_WITHDRAWN;
            }
        }
        return gdprState;
    }

    /**
     * Protected so a subclass can supply another listener; each init request gets a new listener
     * tied to this instance and the mediator.
     */
    protected FuseSDKListener createInternalListener() {
        return new MediationListenerImpl(this, mMediator);
    }
}
