/*
 * Checks how ResponseParser turns session XML into a Response, and how ResponseBuilder attaches
 * rewards and offers to zones. The sample test fixes each zone's waterfall order, each adapter's
 * network parameters, and the values an MRAID adapter gets from the ad section. The
 * malformed-input test shows that bad zones and ads are dropped one by one while the rest still
 * parse, and that adapter configs differing only in base URL stay distinct.
 */
package com.peltabex.mediation.api.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.SessionSupport;
import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.adapters.MRaidAdAdapter;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.data.Offer;
import com.peltabex.mediation.data.Reward;
import com.peltabex.mediation.gdpr.GdprManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    private static Response parse(String xml) {
        // Parses from an in-memory UTF-8 copy of the XML string.
        return new ResponseParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static AdAdapterConfig config(Response response, int id) {
        for (AdAdapterConfig config : response.adAdapterConfigs) {
            if (config.getId() == id) return config;
        }
        // Failing here names the missing adapter id instead of letting a null config fail later.
        throw new AssertionError("no adapter " + id);
    }

    @Test
    public void sampleSessionGivesZonesAdaptersAndAdParameters() throws Exception {
        Response response;
        try (InputStream in = Files.newInputStream(SessionSupport.SAMPLE_SESSION)) {
            response = new ResponseParser().parse(in);
        }

        HashMap<String, AdZone> zones = AdZone.map(response.adZones);
        // Waterfalls keep the order of the zone's w list, so the interstitial tries adapter 11
        // before 12.
        assertArrayEquals(new int[]{11, 12}, zones.get("interstitial").waterfall.getOrderedProviders());
        assertArrayEquals(new int[]{14, 13}, zones.get("rewarded").waterfall.getOrderedProviders());
        assertArrayEquals(new int[]{15, 11}, zones.get("promo").waterfall.getOrderedProviders());

        // All five adapters in the sample are parsed.
        assertEquals(5, response.adAdapterConfigs.length);
        HashMap<String, String> adColony = config(response, 11).getNetworkParams();
        assertEquals("z1,z2", adColony.get("adcolony_zone_ids"));
        // Network parameters include the adapter's attributes and the SDK version, not just its
        // child elements.
        assertEquals("15", adColony.get("timeout"));
        assertEquals("2.12.2", adColony.get("fuse_sdk_version"));
        // MoPub's "pl" unit id is a provider value; the "pl" attribute is the preload flag.
        HashMap<String, String> mopub = config(response, 12).getNetworkParams();
        assertEquals("mopub-landscape", mopub.get("pl"));
        assertEquals("true", mopub.get("shouldPreload"));
        assertEquals("1234567", config(response, 13).getNetworkParams().get("applifier_id"));
        assertEquals("sdk-key-1", config(response, 14).getNetworkParams().get("applovin_sdk_key"));
        // The rewarded attribute becomes the isRewarded flag on adapter 14's config.
        assertTrue(config(response, 14).isRewarded);

        // The sample has a single ad, for adapter 15 in zone 3.
        assertEquals(1, response.adAdapterParameters.length);
        AdAdapterParameters ad = response.adAdapterParameters[0];
        assertEquals(15, ad.id);
        assertArrayEquals(new int[]{3}, ad.zoneIds);
        AdAdapter adapter = new AdAdapter(config(response, 15), new MRaidAdAdapter(), new ActivityProvider(), new GdprManager(), 3);
        // The ad's values reach the adapter only through updateParameters. The map read next is
        // the merged result.
        adapter.updateParameters(ad);
        Map<String, String> parameters = adapter.getParameters();
        // The ad's beacon URLs, end card script, serve id and script all come through as
        // parameters.
        assertEquals("https://beacons.example/impression?serve=s1", parameters.get("beacon-impression"));
        assertEquals("https://beacons.example/click?serve=s1", parameters.get("beacon-click"));
        assertEquals("<script>console.log(\"end card\");</script>", parameters.get("endcard_script"));
        assertEquals("s1", parameters.get("serve_id"));
        assertEquals("<html><body><h1>Promo</h1></body></html>", parameters.get("script"));
    }

    @Test
    public void badElementsAreSkippedAndOthersKept() {
        Response response = parse("<xml><adzones><zone id=\"x\" name=\"bad\"/><zone id=\"2\" name=\"Good\" w=\"5\" enabled=\"1\"/></adzones>"
                + "<adapters><adapter id=\"5\" class=\"AdColonyAdAdapter\" enabled=\"1\"/></adapters>"
                + "<ads><ad id=\"x\" zones=\"2\"/><ad zones=\"2\"/><ad id=\"5\"><script encoded=\"1\">aGk=</script></ad></ads></xml>");

        // The zone with the non-numeric id "x" is dropped, and the valid zone after it is still
        // parsed.
        assertEquals(1, response.adZones.length);
        // Zone names are stored lower-cased.
        assertEquals("good", response.adZones[0].name);
        // Of the three ads, the one with a non-numeric id and the one with no id are dropped.
        assertEquals(1, response.adAdapterParameters.length);
        // An ad without a zones attribute gets null zone ids, not an empty array.
        assertNull(response.adAdapterParameters[0].zoneIds);
        // A script marked encoded="1" is stored decoded.
        assertEquals("hi", response.adAdapterParameters[0].values.get("script"));

        // Configs that differ only in their base URL are not equal, also without a class.
        Response twoUrls = parse("<xml><adapters><adapter id=\"5\" baseurl=\"a\"/><adapter id=\"5\" baseurl=\"b\"/></adapters></xml>");
        assertNotEquals(twoUrls.adAdapterConfigs[0], twoUrls.adAdapterConfigs[1]);
    }

    @Test
    public void rewardsAndOffersLandOnTheirZones() {
        ResponseBuilder builder = new ResponseBuilder()
                .addAdZones(new AdZone(1, "a", new int[]{1}, 0, true))
                .addAdZones(new AdZone(2, "b", new int[]{1}, 0, true));
        // Reward 2 matches zone 2. The extra Reward(9) matches no zone and is not attached
        // anywhere.
        Reward reward = new Reward(2);
        // Both offers are for zone 1, and the test expects each to land in its own slot on that
        // zone.
        Offer iap = new Offer(1, 51);
        Offer goods = new Offer(1, 7);
        builder.addReward(reward).addReward(new Reward(9)).addOffer(iap).addOffer(goods);

        Response response = builder.createResponse();

        // A zone with no matching reward keeps a null rewardedObject.
        assertNull(response.adZones[0].rewardedObject);
        // The same Reward instance is attached, not a copy.
        assertSame(reward, response.adZones[1].rewardedObject);
        assertSame(iap, response.adZones[0].IAPOfferObject);
        assertSame(goods, response.adZones[0].virtualGoodsOfferObject);
        // Offers land only on their own zone, so zone 2's offer slot stays null.
        assertNull(response.adZones[1].IAPOfferObject);
    }
}
