/*
 * Exercises the mediation partner end to end under Robolectric against a local ad server serving a
 * sample session. It covers when and how often the session request is sent, retries on bad
 * responses, and the platform query value. It also covers how the host's privacy settings map to
 * the SDK's GDPR state, preloading and displaying content with its triggers, the partner block and
 * the management activity. Each test gets a fresh context, mediator, activity and server from
 * setUp. tearDown stops the server and clears the URL property, so no test inherits another's
 * endpoint.
 */
package com.peltabex.android.mediation.internal;

import static com.peltabex.mediation.SessionSupport.serve;
import static com.peltabex.mediation.SessionSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.PeltabexLifeCycleTracker;
import com.peltabex.android.analytics.internal.session.UserSession;
import com.peltabex.android.analytics.session.PeltabexUser;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementActivity;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.peltabex.android.marketplace.internal.partner.data.provider.PartnerBlockProvider;
import com.peltabex.android.marketplace.internal.partner.manager.PartnerManager;
import com.peltabex.android.mediation.internal.content.MediationContentMediator;
import com.peltabex.android.mediation.internal.content.MediationContentModel;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.SessionSupport;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.gdpr.GdprState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    /**
     * A minimal valid config: a game id plus two retries, so a failing session is requested at
     * most three times.
     */
    private static final JsonElement CONFIG = JsonParser.parseString("{\"game_id\":\"game-1\",\"max_init_retries\":2}");

    private PeltabexContext peltabex;
    private MediationContentMediator mediator;
    private Activity activity;
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        peltabex = new PeltabexContext(RuntimeEnvironment.getApplication());
        mediator = new MediationContentMediator(peltabex.getLogger(), peltabex.getCoreComponent().bus());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // server.requests() counts how many session requests reached this server.
        server = serve(SessionSupport.SAMPLE_SESSION);
    }

    @After
    public void tearDown() {
        server.stop();
        // API reads this property on every request, so leaving it set would point the next test at
        // a stopped server.
        System.clearProperty(API.SERVER_URL_PROPERTY);
    }

    /**
     * A RESUMED event on the bus is how Mediation learns of an activity, one of the two inputs it
     * needs before starting.
     */
    private void postActivity() {
        peltabex.getCoreComponent().bus().post(new PeltabexLifeCycleTracker.ActivityTrackEvent(activity, PeltabexLifeCycleTracker.ActivityState.RESUMED));
    }

    /**
     * Posts the activity before the config, so the config call itself starts the session, then
     * blocks until initialized. Calling this twice builds two Mediation instances against the same
     * server.
     */
    private void startMediation(JsonElement config) {
        Mediation mediation = new Mediation(peltabex, mediator);
        postActivity();
        mediation.onPartnerInitConfig("fuse", config);
        waitFor(mediation::isInitialized);
    }

    /** Runs the main looper a while, long enough for a request that was sent to arrive. */
    private static void settle() throws InterruptedException {
        Thread.sleep(200);
        waitFor(() -> true);
    }

    /**
     * Either order of config and activity starts exactly one session, and only after both are
     * known; a repeated config after initialization sends nothing new.
     */
    @Test
    public void startsOnceBothConfigAndActivityAreKnown() throws Exception {
        Mediation configFirst = new Mediation(peltabex, mediator);
        configFirst.onPartnerInitConfig("fuse", CONFIG);
        settle();
        // With the config alone, no request is made even after the looper has run.
        assertEquals(0, server.requests());
        postActivity();
        waitFor(configFirst::isInitialized);
        assertEquals(1, server.requests());
        // Initialization registers the mediator under the partner name.
        assertSame(mediator, PeltabexContentMediator.getRegistered("fuse"));

        Mediation activityFirst = new Mediation(peltabex, mediator);
        postActivity();
        settle();
        // With only an activity for the second instance, the count stays at the first instance's
        // single request.
        assertEquals(1, server.requests());
        activityFirst.onPartnerInitConfig("fuse", CONFIG);
        waitFor(activityFirst::isInitialized);
        // A second config for an already initialized instance; the count staying at 2 shows it is
        // ignored.
        activityFirst.onPartnerInitConfig("fuse", CONFIG);
        settle();
        assertEquals(2, server.requests());
    }

    /**
     * Each call is rejected for its own reason: another partner name, a config that is not a JSON
     * object, and an object without game_id.
     */
    @Test
    public void otherPartnersAndInvalidConfigsStartNothing() throws Exception {
        Mediation mediation = new Mediation(peltabex, mediator);
        postActivity();
        mediation.onPartnerInitConfig("other", JsonParser.parseString("{\"game_id\":\"other-game\"}"));
        mediation.onPartnerInitConfig("fuse", new JsonPrimitive("not an object"));
        mediation.onPartnerInitConfig("fuse", JsonParser.parseString("{\"max_init_retries\":2}"));
        settle();
        assertEquals(0, server.requests());
    }

    /**
     * An unclosed document cannot be parsed, so every session fails as a parse error and is
     * retried. One request plus two retries makes three, after which the partner stays
     * uninitialized.
     */
    @Test
    public void sessionErrorsRetryUntilTheRetriesAreSpent() throws Exception {
        server.stop();
        server = serve("<xml><adzones>");
        Mediation mediation = new Mediation(peltabex, mediator);
        postActivity();
        mediation.onPartnerInitConfig("fuse", CONFIG);
        waitFor(() -> server.requests() == 3);
        // Settling after the third request confirms that no fourth request follows.
        settle();
        assertEquals(3, server.requests());
        assertEquals(false, mediation.isInitialized());
    }

    /**
     * The plugin name before the colon goes into the platform value, so cocos2dx:0.9.3 adds
     * cocos2dx before -android. ":" has no name, so the plain android platform is sent. lastQuery
     * is the most recent request, which here comes from the second startMediation.
     */
    @Test
    public void platformNamesTheSdkPlugin() {
        startMediation(JsonParser.parseString("{\"game_id\":\"g\",\"sdk_plugin\":\"cocos2dx:0.9.3\"}"));
        assertTrue(server.lastQuery(), server.lastQuery().contains("platform=peltabex-cocos2dx-android"));
        startMediation(JsonParser.parseString("{\"game_id\":\"g\",\"sdk_plugin\":\":\"}"));
        assertTrue(server.lastQuery(), server.lastQuery().contains("platform=peltabex-android"));
    }

    @Test
    public void gdprStateFollowsApplicabilityAndConsent() {
        // Rows are applicability, consent and the expected state. With applicability unset,
        // consent alone decides: true gives consent given and false gives Undefined. When not
        // applicable, true consent gives NON_GDPR; when applicable, consent picks given or
        // withdrawn.
        Object[][] cases = {
                {null, false, GdprState.Undefined},
                {null, true, GdprState.GDPR_CONSENT_GIVEN},
                {false, true, GdprState.NON_GDPR},
                {true, false, GdprState.GDPR_CONSENT_WITHDRAWN},
                {true, true, GdprState.GDPR_CONSENT_GIVEN},
        };
        for (Object[] c : cases) {
            PeltabexUser.setEnhancedPrivacyApplicability(peltabex, (Boolean) c[0]);
            PeltabexUser.setEnhancedPrivacyConsentGranted(peltabex, (Boolean) c[1]);
            // The row itself is the failure message, so a mismatch names the failing case.
            assertEquals(Arrays.toString(c), c[2], Mediation.getGdprState(peltabex));
        }
    }

    /**
     * The state is pushed to the SDK at start and again whenever a PrivacyStateChanged event is
     * posted.
     */
    @Test
    public void privacyChangesReachTheSdk() {
        PeltabexUser.setEnhancedPrivacyApplicability(peltabex, true);
        PeltabexUser.setEnhancedPrivacyConsentGranted(peltabex, true);
        startMediation(CONFIG);
        assertEquals(GdprState.GDPR_CONSENT_GIVEN, FuseSDK.getGDPRState());

        PeltabexUser.setEnhancedPrivacyConsentGranted(peltabex, false);
        peltabex.getCoreComponent().bus().post(new UserSession.PrivacyStateChanged());
        // Withdrawing consent while applicable maps to withdrawn, matching the table.
        assertEquals(GdprState.GDPR_CONSENT_WITHDRAWN, FuseSDK.getGDPRState());

        // While consent is pending only the consent decides, whatever the applicability.
        FuseSDK.setGDPRState(GdprState.GDPR_PENDING_CONSENT);
        PeltabexUser.setEnhancedPrivacyApplicability(peltabex, false);
        PeltabexUser.setEnhancedPrivacyConsentGranted(peltabex, true);
        peltabex.getCoreComponent().bus().post(new UserSession.PrivacyStateChanged());
        // Per the table these inputs alone would give NON_GDPR; only the pending state set on the
        // SDK turns the result into consent given.
        assertEquals(GdprState.GDPR_CONSENT_GIVEN, FuseSDK.getGDPRState());
    }

    /**
     * Builds content from a JSON definition; the model is null when the definition is rejected.
     */
    private MarketingContent<MediationContentModel> content(String json) {
        MarketingContent<MediationContentModel> content = new MarketingContent<>(peltabex.getCoreComponent().bus());
        content.setContentModel(mediator.buildContentModel(content, actionContext(), JsonParser.parseString(json).getAsJsonObject()));
        return content;
    }

    private MarketingContentActions.MarketingContentActionContext actionContext() {
        return new MarketingContentActions.MarketingContentActionContext(peltabex.getCoreComponent().gson());
    }

    /**
     * True when any log line under the mediator's tag contains the text; used to observe refused
     * calls that leave no other trace.
     */
    private boolean logged(String message) {
        return ShadowLog.getLogsForTag(MediationContentMediator.LOG_TAG).stream().anyMatch(item -> item.msg.contains(message));
    }

    /**
     * Covers rejected definitions, display without preload, duplicate and parallel preloads, one
     * display at a time, and a rewarded display that grants the reward.
     */
    @Test
    public void contentIsPreloadedAndDisplayedAsAds() {
        PeltabexUser.setEnhancedPrivacyConsentGranted(peltabex, true);
        startMediation(CONFIG);
        // A zone name the sample session does not define, and a zone that is not a string, both
        // give no model.
        assertNull(content("{\"zone\":\"nowhere\"}").getContentModel());
        assertNull(content("{\"zone\":[1]}").getContentModel());

        // A display that fails ends the content and frees the display slot.
        MarketingContent<MediationContentModel> notLoaded = content("{\"zone\":\"interstitial\"}");
        // Displays content that was never preloaded.
        mediator.displayContent(notLoaded, null, null);
        waitFor(() -> !notLoaded.getExecutedTriggers().isEmpty());
        assertEquals(Arrays.asList("content_dismissed"), notLoaded.getExecutedTriggers());

        MarketingContent<MediationContentModel> interstitial = content("{\"zone\":\"interstitial\"}");
        mediator.buildContentView(interstitial, actionContext());
        // A second build for the same content while its first load is still running is refused and
        // logged.
        mediator.buildContentView(interstitial, actionContext());
        assertTrue(logged("other content is being loaded"));
        // Another piece of content for the same zone preloads too, and both load.
        MarketingContent<MediationContentModel> another = content("{\"zone\":\"interstitial\"}");
        mediator.buildContentView(another, actionContext());
        waitFor(() -> interstitial.isLoaded() && another.isLoaded());
        // hasContentReady agrees with isLoaded once loading completes.
        assertTrue(mediator.hasContentReady(interstitial));

        MarketingContent<MediationContentModel> rewarded = content("{\"zone\":\"rewarded\",\"trigger_content_dismissed_with_reward\":\"reward_granted\"}");
        mediator.buildContentView(rewarded, actionContext());
        waitFor(rewarded::isLoaded);

        mediator.displayContent(interstitial, null, null);
        // The rewarded display is refused while the interstitial holds the display slot.
        mediator.displayContent(rewarded, null, null);
        assertTrue(logged("other content is currently displayed"));
        // The interstitial completes on its own with displayed and then dismissed, which frees the
        // slot.
        waitFor(() -> interstitial.getExecutedTriggers().size() == 2);
        assertEquals(Arrays.asList("content_displayed", "content_dismissed"), interstitial.getExecutedTriggers());

        mediator.displayContent(rewarded, null, null);
        // This display opens an activity, which must be launched for the rewarded ad to finish.
        SessionSupport.launchStartedActivity(activity);
        waitFor(() -> rewarded.getExecutedTriggers().size() == 2);
        // The reward trigger from the definition appears where content_dismissed would otherwise
        // be.
        assertEquals(Arrays.asList("content_displayed", "reward_granted"), rewarded.getExecutedTriggers());
    }

    /**
     * The block lists the partner with its version and reflected property both before and after
     * start. Only the initialized flag changes, and an unknown key gives null.
     */
    @Test
    public void partnerBlockReportsThePartner() {
        PartnerManager partnerManager = new PartnerManager();
        Mediation mediation = new Mediation(peltabex, mediator);
        partnerManager.registerPartner(mediation);
        Gson gson = peltabex.getCoreComponent().gson();
        PartnerBlockProvider provider = new PartnerBlockProvider(partnerManager, gson);
        // %s is filled with the expected initialized flag.
        String block = "[{\"partner_name\":\"fuse\",\"version\":\"2.12.2\",\"initialized\":%s,\"reflected_properties\":[\"sdk.plugin\"]}]";

        assertEquals(JsonParser.parseString(String.format(block, false)), gson.toJsonTree(provider.get(PartnerBlockProvider.PARTNERS_KEY)));
        postActivity();
        mediation.onPartnerInitConfig("fuse", CONFIG);
        waitFor(mediation::isInitialized);
        assertEquals(JsonParser.parseString(String.format(block, true)), gson.toJsonTree(provider.get(PartnerBlockProvider.PARTNERS_KEY)));
        assertNull(provider.get("other"));
    }

    /**
     * The management entry point opens BillboardManagementActivity from the given activity,
     * checked through the next started intent.
     */
    @Test
    public void startManagementStartsTheBillboardActivity() {
        mediator.startManagement(new PeltabexBillboard.AttachParameters(), new MarketingContent<>(peltabex.getCoreComponent().bus()), activity);
        assertEquals(BillboardManagementActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
