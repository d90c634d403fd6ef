/*
 * Exercises ad loading and showing. Most tests go through a FuseSDK session and Recorder, and two
 * drive AdAdapter and AdManager directly. preload and show wrap the FuseSDK calls and return only
 * the events that the call produced, by indexing past the events recorded before it. The tests
 * cover every network's load and show path, waterfall fallback on no-fill, GDPR blocking, and
 * MRAID parameters with time-to-live expiry. The network SDKs' no-fill switches are static, so
 * tearDown resets all four after each test.
 */
package com.peltabex.mediation.ads;

import static com.peltabex.mediation.SessionSupport.serve;
import static com.peltabex.mediation.SessionSupport.startSession;
import static com.peltabex.mediation.SessionSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adcolony.sdk.AdColony;
import com.applovin.sdk.AppLovinSdk;
import com.mopub.common.MoPub;
import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseSDK;
import com.peltabex.mediation.SessionSupport;
import com.peltabex.mediation.ads.adapters.AdColonyAdAdapter;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.gdpr.GdprManager;
import com.peltabex.mediation.gdpr.GdprState;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity activity;
    private AdServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty(API.SERVER_URL_PROPERTY);
        // No-fill flags persist across tests unless they are reset here.
        AdColony.setNoFill(false);
        MoPub.setNoFill(false);
        UnityAds.setNoFill(false);
        AppLovinSdk.setNoFill(false);
    }

    /** Preloads the zone through FuseSDK and returns its answer. */
    private static String preload(SessionSupport.Recorder recorder, String zone) {
        // Events recorded before the call are skipped, so the answer is the first new event.
        int before = recorder.events.size();
        FuseSDK.preloadAdForZoneID(zone);
        waitFor(() -> recorder.events.size() > before);
        return recorder.events.get(before);
    }

    /** Shows the zone through FuseSDK, as the started activity if any, and returns what followed. */
    private List<String> show(SessionSupport.Recorder recorder, String zone) {
        int before = recorder.events.size();
        FuseSDK.showAdForZoneID(zone, new HashMap<>());
        // Ads shown through ALActivity only play once that activity runs, so the started activity
        // is launched before waiting.
        SessionSupport.launchStartedActivity(activity);
        // A show ends in either a close or a display failure. Events up to that point are
        // returned.
        waitFor(() -> recorder.events.contains("close") || recorder.events.contains("displayFailed"));
        // A view of the events from the show onward, such as "show", "reward", "close".
        List<String> shown = recorder.events.subList(before, recorder.events.size());
        return shown;
    }

    @Test
    public void everyNetworkLoadsAndShowsItsAd() throws Exception {
        // The sample's zones, zones of their own for the networks that come second there, and a
        // rewarded MoPub and a plain AppLovin.
        server = serve(Files.readString(SessionSupport.SAMPLE_SESSION)
                .replace("</adzones>", "<zone id=\"4\" name=\"mopub\" w=\"12\" enabled=\"1\"/><zone id=\"5\" name=\"unity\" w=\"13\" enabled=\"1\"/>"
                        + "<zone id=\"6\" name=\"mopub-rewarded\" w=\"16\" enabled=\"1\"/><zone id=\"7\" name=\"applovin-plain\" w=\"17\" enabled=\"1\"/></adzones>")
                .replace("</adapters>", "<adapter id=\"16\" class=\"MopubAdAdapter\" enabled=\"1\" rewarded=\"1\"><pp>mopub-rewarded</pp></adapter>"
                        + "<adapter id=\"17\" class=\"AppLovinAdAdapter\" enabled=\"1\"><applovin_sdk_key>sdk-key-1</applovin_sdk_key></adapter></adapters>"));
        SessionSupport.Recorder recorder = startSession(activity, GdprState.GDPR_CONSENT_GIVEN);

        assertEquals("available:true:interstitial:0", preload(recorder, "interstitial"));
        assertTrue(FuseSDK.isAdAvailableForZoneID("interstitial"));
        // An interstitial shows and closes with no reward event in between.
        assertEquals(Arrays.asList("show", "close"), show(recorder, "interstitial"));
        // The shown AdColony ad is not offered again: the next preload fetches a new one.
        assertEquals("available:true:interstitial:0", preload(recorder, "interstitial"));
        assertEquals(Arrays.asList("show", "close"), show(recorder, "interstitial"));

        // Two preloads of one zone while its network loads get an answer each.
        int before = recorder.events.size();
        FuseSDK.preloadAdForZoneID("rewarded");
        FuseSDK.preloadAdForZoneID("rewarded");
        waitFor(() -> recorder.events.size() == before + 2);
        // Both preloads get an answer, even though the second came in while the first load was
        // still in flight.
        assertEquals(Arrays.asList("available:true:rewarded:0", "available:true:rewarded:0"), recorder.events.subList(before, before + 2));
        assertEquals(Arrays.asList("show", "reward", "close"), show(recorder, "rewarded"));
        // Showing the rewarded ad used it up, so the zone has nothing available until the next
        // preload.
        assertEquals(false, FuseSDK.isAdAvailableForZoneID("rewarded"));

        assertEquals("available:true:promo:0", preload(recorder, "promo"));
        assertEquals(Arrays.asList("show", "close"), show(recorder, "promo"));
        // MoPub fails loads until its SDK reports that init has finished, so the first may fail.
        if (!preload(recorder, "mopub").equals("available:true:mopub:0")) {
            assertEquals("available:true:mopub:0", preload(recorder, "mopub"));
        }
        assertEquals(Arrays.asList("show", "close"), show(recorder, "mopub"));
        assertEquals("available:true:unity:0", preload(recorder, "unity"));
        assertEquals(Arrays.asList("show", "reward", "close"), show(recorder, "unity"));
        assertEquals("available:true:mopub-rewarded:0", preload(recorder, "mopub-rewarded"));
        assertEquals(Arrays.asList("show", "reward", "close"), show(recorder, "mopub-rewarded"));
        assertEquals("available:true:applovin-plain:0", preload(recorder, "applovin-plain"));
        assertEquals(Arrays.asList("show", "close"), show(recorder, "applovin-plain"));
    }

    @Test
    public void noFillMovesDownTheWaterfall() throws Exception {
        server = serve(SessionSupport.SAMPLE_SESSION);
        SessionSupport.Recorder recorder = startSession(activity, GdprState.GDPR_CONSENT_GIVEN);
        AppLovinSdk.setNoFill(true);

        // The sample's rewarded waterfall is AppLovin (14) then Unity Ads (13). With AppLovin out,
        // the zone still fills, and the reward comes from Unity Ads.
        assertEquals("available:true:rewarded:0", preload(recorder, "rewarded"));
        assertEquals(Arrays.asList("show", "reward", "close"), show(recorder, "rewarded"));

        UnityAds.setNoFill(true);
        // With both networks out, the answer is unavailable with error 0.
        assertEquals("available:false:rewarded:0", preload(recorder, "rewarded"));
        // An unknown zone name is answered with error code 4 rather than 0.
        assertEquals("available:false:nowhere:4", preload(recorder, "nowhere"));
        // Showing a zone with nothing loaded reports only a display failure, with no show or
        // close.
        assertEquals(Arrays.asList("displayFailed"), show(recorder, "rewarded"));
    }

    @Test
    public void missingConsentBlocksLoads() throws Exception {
        server = serve(SessionSupport.SAMPLE_SESSION);
        SessionSupport.Recorder recorder = startSession(activity, GdprState.Undefined);
        // With the GDPR state Undefined, the interstitial zone cannot fill.
        assertEquals("available:false:interstitial:0", preload(recorder, "interstitial"));

        HashMap<String, String> values = new HashMap<>();
        values.put("id", "11");
        values.put("enabled", "1");
        ActivityProvider activityProvider = new ActivityProvider();
        activityProvider.set(activity);
        GdprManager gdprManager = new GdprManager();
        gdprManager.setGdprState(GdprState.Undefined);
        // An AdColony adapter built by hand, whose GDPR manager is also Undefined, to see the
        // reason the load fails.
        AdAdapter adapter = new AdAdapter(AdAdapterConfig.createFromValues(values, null), new AdColonyAdAdapter(), activityProvider, gdprManager, 1);
        LoadErrors errors = new LoadErrors();
        adapter.load(errors, new AdZone(1, "z", new int[]{11}, 0, true));
        // The listener gets a PROVIDER_GDPR_BLOCKED failure, not a plain no-fill.
        assertEquals(AdapterLoadError.Type.PROVIDER_GDPR_BLOCKED, errors.type);
    }

    @Test
    public void mraidParametersExpireAreConsumedAndAreReplaced() throws Exception {
        // The response holds one MRAID ad (adapter 15) for zone 1 with a 60-second time-to-live.
        // Zone 2 uses the same adapter but has no ad yet.
        Response response = new ResponseParser().parse(new ByteArrayInputStream((
                "<xml><adzones><zone id=\"1\" name=\"mraid\" w=\"15\" enabled=\"1\"/><zone id=\"2\" name=\"mraid2\" w=\"15\" enabled=\"1\"/></adzones>"
                        + "<adapters><adapter id=\"15\" class=\"MRaidAdAdapter\" enabled=\"1\"/></adapters>"
                        + "<ads><ad id=\"15\" zones=\"1\" is_mraid=\"1\" ttl_s=\"60\"><script>ad</script></ad></ads></xml>").getBytes(StandardCharsets.UTF_8)));
        ActivityProvider activityProvider = new ActivityProvider();
        activityProvider.set(activity);
        GdprManager gdprManager = new GdprManager();
        gdprManager.setGdprState(GdprState.NON_GDPR);
        SessionSupport.Recorder recorder = new SessionSupport.Recorder();
        // The AdManager is driven directly, without a FuseSDK session or ad server.
        AdManager manager = new AdManager(response, activityProvider, gdprManager, recorder);

        manager.preload("mraid");
        waitFor(() -> recorder.events.size() == 1);
        manager.show("mraid");
        manager.preload("mraid");
        // The last two events come back from show and preload without any waiting. The shown ad
        // was consumed, so the second preload of "mraid" reports nothing available.
        assertEquals(Arrays.asList("available:true:mraid:0", "show", "close", "available:false:mraid:0"), recorder.events);

        recorder.events.clear();
        // Fresh parameters with a 0.2-second time-to-live make the zone loadable again.
        manager.updateParameters(mraidParameters("1", "0.2"));
        manager.preload("mraid");
        waitFor(() -> recorder.events.size() == 1);
        // 800 ms is well past the 0.2-second time-to-live, so the next preload finds the ad
        // expired.
        Thread.sleep(800);
        manager.preload("mraid");
        assertEquals(Arrays.asList("available:true:mraid:0", "available:false:mraid:0"), recorder.events);

        recorder.events.clear();
        manager.updateParameters(mraidParameters("1", "0.2"));
        // The second update replaces the first, so after 800 ms the 60-second parameters are still
        // live.
        manager.updateParameters(mraidParameters("1", "60"));
        Thread.sleep(800);
        manager.preload("mraid");
        waitFor(() -> recorder.events.size() == 1);
        assertEquals(Arrays.asList("available:true:mraid:0"), recorder.events);

        // New parameters for one zone of a two-zone ad leave the other zone's part to expire.
        recorder.events.clear();
        manager.updateParameters(mraidParameters("1,2", "0.2"));
        // Only zone 1's part is renewed to 60 seconds. Zone 2 keeps 0.2 seconds, so after 800 ms
        // "mraid" fills and "mraid2" does not.
        manager.updateParameters(mraidParameters("1", "60"));
        Thread.sleep(800);
        manager.preload("mraid");
        manager.preload("mraid2");
        waitFor(() -> recorder.events.size() == 2);
        assertEquals(Arrays.asList("available:true:mraid:0", "available:false:mraid2:0"), recorder.events);
    }

    /**
     * Builds adapter-15 MRAID parameters for a comma-separated zone list, with a time-to-live in
     * seconds, fractions allowed.
     */
    private static AdAdapterParameters mraidParameters(String zones, String ttl) {
        HashMap<String, String> values = new HashMap<>();
        values.put("id", "15");
        values.put("zones", zones);
        values.put("is_mraid", "1");
        values.put("script", "ad");
        values.put("ttl_s", ttl);
        return AdAdapterParameters.createFromValues(values, new HashMap<>(), new HashMap<>());
    }

    /**
     * Keeps only the type of the last load failure. Loads and VAST errors are ignored.
     */
    private static class LoadErrors implements AdAdapter.LoadListener {
        AdapterLoadError.Type type;

        @Override
        public void onAdLoaded(AdAdapter adapter) {
        }

        @Override
        public void onAdFailedToLoad(AdAdapter adapter, AdapterLoadError errorReason) {
            type = errorReason.type;
        }

        @Override
        public void onVastError(AdAdapter adapter, int errorCode) {
        }
    }
}
