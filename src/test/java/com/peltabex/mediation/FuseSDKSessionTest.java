/*
 * Runs FuseSDK sessions end to end against a local ad server whose URL SessionSupport puts into a
 * system property. Each test serves session XML, starts a session through FuseSDK.init, and checks
 * what reaches the listener, the known zones, the GDPR state and the ads shown. The tests cover
 * the request query, zone and adapter filtering, connection and parse errors, and GDPR changes
 * pushed into the network SDKs. tearDown stops the server, clears the URL property and turns debug
 * logging off, so no test inherits another's server or logging state.
 */
package com.peltabex.mediation;

import static com.peltabex.mediation.SessionSupport.serve;
import static com.peltabex.mediation.SessionSupport.startSession;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.peltabex.mediation.ads.adapters.ALActivity;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;
import com.unity3d.ads.metadata.MetaData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class FuseSDKSessionTest {
    private Activity activity;
    private AdServer server;

    @Before
    public void setUp() {
        // Each test gets a freshly created and resumed activity for FuseSDK to use as its host.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty(API.SERVER_URL_PROPERTY);
        FuseLog.setDebugLogging(false);
    }

    @Test
    public void initReachesTheServerAndStartsTheSession() throws Exception {
        server = serve(SessionSupport.SAMPLE_SESSION);
        // Debug logging is turned off first, so the assertion below shows that the
        // EnableDebugLogging option turned it on.
        FuseLog.setDebugLogging(false);
        FuseSDK.setPlatform("peltabex-test-android");
        HashMap<String, String> options = new HashMap<>();
        options.put("FuseSDKOption_EnableDebugLogging", "true");
        // The test expects the option value "3" to come out as GDPR_CONSENT_GIVEN and to be sent
        // to the server as gdpr=3.
        options.put("FuseSDKOption_DefaultGDPRState", "3");
        SessionSupport.Recorder recorder = new SessionSupport.Recorder();

        FuseSDK.init("game-1", activity, options, recorder);
        // The first listener event is either the session start or a login error, so waiting for
        // any event is enough.
        SessionSupport.waitFor(() -> !recorder.events.isEmpty());

        assertEquals(Collections.singletonList("start"), recorder.events);
        String[] zones = FuseSDK.getKnownAdZones();
        // Sorted before comparing, so the assertion does not depend on the order in which zones
        // are returned.
        Arrays.sort(zones);
        assertArrayEquals(new String[]{"interstitial", "promo", "rewarded"}, zones);
        assertEquals(GdprState.GDPR_CONSENT_GIVEN, FuseSDK.getGDPRState());
        assertTrue(FuseLog.isDebugLogging());
        // The query FuseSDK sent must carry the game id, the platform set above, the SDK version
        // and the GDPR value.
        String query = server.lastQuery();
        assertTrue(query, query.contains("game_id=game-1") && query.contains("platform=peltabex-test-android")
                && query.contains("sdk_version=2.12.2") && query.contains("gdpr=3"));
    }

    @Test
    public void disabledZonesAndAdaptersAndUnknownNetworksAreLeftOut() throws Exception {
        // The disabled AdColony comes first and would fill; the ad shown is AppLovin's. A zone
        // without a name does not stop the session.
        server = serve("<xml><adzones><zone id=\"1\" name=\"On\" w=\"21,22,23\" enabled=\"1\"/>"
                + "<zone id=\"2\" name=\"off\" w=\"22\" enabled=\"0\"/><zone id=\"3\" w=\"22\" enabled=\"1\"/></adzones><adapters>"
                + "<adapter id=\"21\" class=\"AdColonyAdAdapter\" enabled=\"0\"><adcolony_app_id>app1</adcolony_app_id>"
                + "<adcolony_zone_ids>z1</adcolony_zone_ids><adcolony_zone_id>z1</adcolony_zone_id></adapter>"
                + "<adapter id=\"22\" class=\"AppLovinAdAdapter\" enabled=\"1\"><applovin_sdk_key>sdk-key-1</applovin_sdk_key></adapter>"
                + "<adapter id=\"23\" class=\"NoSuchNetwork\" enabled=\"1\"/></adapters></xml>");

        SessionSupport.Recorder recorder = startSession(activity, GdprState.NON_GDPR);

        // Zone names come back lower-cased ("On" becomes "on"), the disabled zone "off" is left
        // out, and the zone without a name is still listed as null.
        assertEquals(new HashSet<>(Arrays.asList("on", null)), new HashSet<>(Arrays.asList(FuseSDK.getKnownAdZones())));
        FuseSDK.preloadAdForZoneID("on");
        // Two events means the start plus the answer to the preload.
        SessionSupport.waitFor(() -> recorder.events.size() == 2);
        assertEquals(Arrays.asList("start", "available:true:on:0"), recorder.events);
        FuseSDK.showAdForZoneID("on", new HashMap<>());
        // Only the AppLovin adapter shows through ALActivity, so the started intent proves that
        // the disabled AdColony adapter was skipped.
        assertEquals(ALActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessionErrorsAreReported() throws Exception {
        // No server URL is set yet, since tearDown cleared the property, so the session cannot
        // connect.
        assertEquals(Collections.singletonList("error:NOT_CONNECTED"), startSession(activity, GdprState.NON_GDPR).events);

        // The URL points to a server that has already stopped, which is also reported as
        // NOT_CONNECTED.
        serve("<xml><adzones>").stop();
        assertEquals(Collections.singletonList("error:NOT_CONNECTED"), startSession(activity, GdprState.NON_GDPR).events);

        // Truncated XML from a live server is a parse error, not a connection error; keeping the
        // server in the field lets tearDown stop it.
        server = serve("<xml><adzones>");
        assertEquals(Collections.singletonList("error:XML_PARSE_ERROR"), startSession(activity, GdprState.NON_GDPR).events);
    }

    @Test
    public void gdprChangeReachesEveryAdapter() throws Exception {
        // AppLovin and Unity Ads, each in a zone of its own; a preload starts them with consent given.
        server = serve(Files.readString(SessionSupport.SAMPLE_SESSION).replaceAll("(?s)<adzones>.*</adzones>",
                "<adzones><zone id=\"1\" name=\"a\" w=\"14\" enabled=\"1\"/><zone id=\"2\" name=\"b\" w=\"13\" enabled=\"1\"/></adzones>"));
        SessionSupport.Recorder recorder = startSession(activity, GdprState.GDPR_CONSENT_GIVEN);
        FuseSDK.preloadAdForZoneID("a");
        FuseSDK.preloadAdForZoneID("b");
        // Three events: the start and one availability answer for each preload.
        SessionSupport.waitFor(() -> recorder.events.size() == 3);

        FuseSDK.setGDPRState(GdprState.GDPR_CONSENT_WITHDRAWN);

        assertEquals(GdprState.GDPR_CONSENT_WITHDRAWN, FuseSDK.getGDPRState());
        // Withdrawn consent must reach each network's own privacy settings, here AppLovin's
        // consent flag and Unity Ads' gdpr.consent metadata.
        assertEquals(false, AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals(false, new MetaData(activity).get("gdpr.consent"));
    }
}
