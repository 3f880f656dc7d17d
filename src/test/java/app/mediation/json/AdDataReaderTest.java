/*
 * Checks the reflective builders that turn ad objects into revenue JSON, using plain classes that
 * expose only some of the getters.
 */
package app.mediation.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdDataReaderTest {

    public static class NanRevenueAd {
        public double getRevenue() {
            return Double.NaN;
        }

        public String getAdUnitId() {
            return "unit";
        }
    }

    public static class HeaderBiddingAd {
        public boolean isHeaderBiddingAdsource() {
            return true;
        }
    }

    @After
    public void tearDown() throws Exception {
        com.drarenex.photorecovery.TestSupport.awaitAppTracker();
    }

    @Test
    public void missingGettersGiveZeroOrNoKey() throws Exception {
        // A bare Object has none of the getters. The numeric fields default to 0, and the string
        // fields are left out entirely.
        JSONObject json = PayloadParser.createJson(new Object(), new Object());
        assertEquals(0, json.getInt(PayloadParser.PRECISION_TYPE));
        assertEquals(0L, json.getLong(PayloadParser.VALUE_MICROS));
        assertFalse(json.has(PayloadParser.CURRENCY_CODE));
        assertFalse(json.has(PayloadParser.AD_UNIT_ID));
    }

    @Test
    public void booleanHeaderBiddingFlagIsWrittenAsOne() throws Exception {
        // A boolean true from the header-bidding getter is written as the integer 1 by both
        // builders.
        assertEquals(1, TopOnJson.createJson(new HeaderBiddingAd()).getInt(TopOnJson.IS_HEADER_BIDDING_ADSOURCE));
        assertEquals(1, HyperBidJson.createJson(new HeaderBiddingAd()).getInt(HyperBidJson.IS_HEADER_BIDDING_ADSOURCE));
    }

    @Test
    public void nanRevenueStopsThePuts() {
        // A NaN revenue leaves the JSON with no keys, so the ad unit id is not written either,
        // even though its getter exists.
        JSONObject json = AppLovinJson.createJson(RuntimeEnvironment.getApplication(), new NanRevenueAd());
        assertEquals(0, json.length());
    }
}
