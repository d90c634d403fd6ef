/*
 * Runs one end-to-end host flow under Robolectric. It serves the sample session, builds the host
 * context and mediation partner, resumes an activity and passes in the partner config. It then
 * waits for initialization, and builds, preloads and displays rewarded content, printing state at
 * each step. Every wait goes through SessionSupport.waitFor, so each step starts only once the
 * previous condition holds.
 */
package com.peltabex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.peltabex.android.analytics.PeltabexLifeCycleTracker;
import com.peltabex.android.analytics.session.PeltabexUser;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.peltabex.android.marketplace.internal.partner.data.provider.PartnerBlockProvider;
import com.peltabex.android.marketplace.internal.partner.manager.PartnerManager;
import com.peltabex.android.mediation.internal.Mediation;
import com.peltabex.android.mediation.internal.content.MediationContentMediator;
import com.peltabex.android.mediation.internal.content.MediationContentModel;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.SessionSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import server.AdServer;

/**
 * The start: does the host's part of starting the "fuse" partner and showing one piece of
 * mediated content, printing each step. Run with {@code mvn test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Started before anything else, so the session request made during initialization has a
        // server to answer it.
        AdServer server = SessionSupport.serve(SessionSupport.SAMPLE_SESSION);
        System.out.println("Ad server stand-in: " + server.url());

        PeltabexContext peltabex = new PeltabexContext(RuntimeEnvironment.getApplication());
        Gson gson = peltabex.getCoreComponent().gson();
        // Granted consent with applicability left unset maps to GDPR_CONSENT_GIVEN, as the GDPR
        // case table in MediationTest checks.
        PeltabexUser.setEnhancedPrivacyConsentGranted(peltabex, true);

        MediationContentMediator mediator = new MediationContentMediator(peltabex.getLogger(), peltabex.getCoreComponent().bus());
        Mediation mediation = new Mediation(peltabex, mediator);
        PartnerManager partnerManager = new PartnerManager();
        // Registering the partner is what lets the partner block printed later include it.
        partnerManager.registerPartner(mediation);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Mediation starts only once it has both a resumed activity and its config; posting the
        // activity first makes the config call below the one that starts the session.
        peltabex.getCoreComponent().bus().post(new PeltabexLifeCycleTracker.ActivityTrackEvent(
                activity, PeltabexLifeCycleTracker.ActivityState.RESUMED));
        // max_init_retries of 2 allows up to three session requests, and sdk_plugin shapes the
        // platform value the request reports.
        mediation.getInitializer().onPartnerInitConfig("fuse",
                JsonParser.parseString("{\"game_id\":\"example-game\",\"max_init_retries\":2,\"sdk_plugin\":\"unity:1.0\"}"));
        SessionSupport.waitFor(mediation::isInitialized);
        System.out.println("Known zones: " + Arrays.toString(FuseSDK.getKnownAdZones()));
        System.out.println("Partner block: " + gson.toJson(new PartnerBlockProvider(partnerManager, gson).get(PartnerBlockProvider.PARTNERS_KEY)));

        MarketingContent<MediationContentModel> content = new MarketingContent<>(peltabex.getCoreComponent().bus());
        MarketingContentActions.MarketingContentActionContext actionContext = new MarketingContentActions.MarketingContentActionContext(gson);
        // The zone must be one the served session defines, since an unknown zone gives a null
        // model. The reward trigger name takes the place of the plain dismissal trigger when the
        // ad finishes with a reward.
        content.setContentModel(mediator.buildContentModel(content, actionContext,
                JsonParser.parseString("{\"zone\":\"rewarded\",\"trigger_content_dismissed_with_reward\":\"reward_granted\"}").getAsJsonObject()));
        System.out.println("Content model for zone: " + content.getContentModel().getZone());

        // Building the view is what starts the preload; displaying before the load completes would
        // only end the content.
        mediator.buildContentView(content, actionContext);
        SessionSupport.waitFor(content::isLoaded);
        System.out.println("Content loaded: " + content.isLoaded());

        mediator.displayContent(content, null, null);
        // Waits for whichever comes first: the ad opening an activity, or the content ending with
        // a trigger.
        SessionSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || !content.getExecutedTriggers().isEmpty());
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            System.out.println("Display started " + started.getComponent().getShortClassName());
            // Robolectric does not run a started activity by itself, so it is launched here to let
            // the ad play out.
            SessionSupport.launchStartedActivity(activity);
        }
        // For a rewarded display the two triggers are content_displayed and then reward_granted.
        SessionSupport.waitFor(() -> content.getExecutedTriggers().size() >= 2);
        System.out.println("Triggers executed: " + content.getExecutedTriggers());
        server.stop();
    }
}
