/*
 * Drives Tracker end to end under Robolectric and checks the HTTP requests that
 * TestSupport.received() records. Each test builds its own instance through fresh(), which first
 * waits for the app's own tracker and then resets the singleton. Requests are credited to one
 * tracker by matching their session_id param against its private sessionId field, so traffic from
 * the app's start or an earlier test is not counted. The await helper polls until enough requests
 * arrive, idles 300 ms more, then asserts the exact count, so extra or duplicate sends fail the
 * test. To test replay, a test points the config's base host at a refused port, waits for the item
 * to appear in pendingEvents, restores the host from the environment and connects.
 */
package app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.drarenex.photorecovery.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import app.config.ConfigKeys;
import app.config.SubscriptionConfig;
import app.identity.AdIdFetcher;
import app.identity.TenjinUtils;
import trackingservice.TrackingServer.Request;

/**
 * The tracking SDK's jobs, run from Tracker.getInstance against the tracking stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * Every getInstance call in this class uses the same key.
     */
    private static final String KEY = "TEST_KEY";
    /**
     * Read once at class load, before any test changes the static id, so tearDown can put it back
     * and the attribution test can compare against it.
     */
    private static final String DEVICE_ADVERTISING_ID = com.google.android.gms.ads.identifier.AdvertisingIdClient.id;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the static identifiers that deviceIdentifiersAndStoreReachTheConnect sets,
        // because the ad-id classes keep them across tests.
        com.google.android.gms.ads.identifier.AdvertisingIdClient.id = DEVICE_ADVERTISING_ID;
        com.huawei.hms.ads.identifier.AdvertisingIdClient.oaid = null;
        TestSupport.awaitAppTracker();
    }

    /**
     * A tracker of its own, once the app's start has finished its connect.
     */
    private Tracker fresh(String secret) throws Exception {
        // Waiting first stops the app-start connect from overlapping the reset. The reset lets the
        // getInstance call below build a new instance instead of returning the shared one.
        TestSupport.awaitAppTracker();
        TestSupport.resetTracker();
        // A null secret picks the two-argument overload. Otherwise the secret is used with
        // subversion 3, which the signed-connect test reads back as app_subversion "3".
        Tracker tracker = secret == null ? Tracker.getInstance(app, KEY) : Tracker.getInstance(app, KEY, secret, 3);
        AdIdFetcher fetcher = (AdIdFetcher) field(tracker, "adIdFetcher");
        // The advertising id lookup runs in the background. Waiting until it reports finished
        // ensures the ids are present before any connect builds its params. The timeout is 20000
        // ms.
        TestSupport.idleUntil(() -> fetcher.isFinished().get(), 20000);
        return tracker;
    }

    private static Object field(Object owner, String name) {
        return TestSupport.field(owner, name);
    }

    private static List<Request> sent(Tracker tracker, String path) {
        // Requests whose session_id does not equal this tracker's sessionId are left out,
        // including requests that have no session_id at all.
        Object session = field(tracker, "sessionId");
        return TestSupport.received().stream()
                .filter(r -> r.path.equals(path) && session.equals(r.params.get("session_id")))
                .collect(Collectors.toList());
    }

    private static List<Request> await(Tracker tracker, String path, int count) throws Exception {
        // This polls until at least count requests exist. The extra 300 ms lets late duplicates
        // arrive, so the exact-count assertion can catch them.
        TestSupport.idleUntil(() -> sent(tracker, path).size() >= count, 20000);
        TestSupport.idleFor(300);
        List<Request> requests = sent(tracker, path);
        assertEquals(count, requests.size());
        return requests;
    }

    private static List<String> events(Tracker tracker) {
        // The string concatenation turns an event with no value into "name:null", for example
        // "level_up:null".
        return sent(tracker, "/v0/event").stream().filter(r -> r.params.containsKey("event"))
                .map(r -> r.params.get("event") + ":" + r.params.get("value")).collect(Collectors.toList());
    }

    private static void setHost(Tracker tracker, String host) {
        ((SubscriptionConfig) field(tracker, "config")).setValue(ConfigKeys.BASE_HOST_KEY, host);
    }

    /**
     * pendingEvents keys combine the call and its argument, as in "ad_revenue.admob.u2" and
     * "requestConversionUpdate.6".
     */
    private static void awaitQueued(Tracker tracker, String key) throws Exception {
        TestSupport.idleUntil(() -> ((Map<?, ?>) field(tracker, "pendingEvents")).containsKey(key), 20000);
    }

    private Tracker connected(String secret) throws Exception {
        Tracker tracker = fresh(secret);
        tracker.connect();
        // Waiting for the connect's single /v0/event gives later counts a known starting point of
        // one.
        await(tracker, "/v0/event", 1);
        return tracker;
    }

    private static String closedHost() {
        // Port 1 on loopback is expected to refuse connections, so sends fail quickly and the
        // tracker queues them.
        return "http://127.0.0.1:1";
    }

    @Test
    public void connectSendsSignedSessionOnceWithinItsInterval() throws Exception {
        Tracker tracker = fresh("SECRET");
        // The deeplink arrives already percent-encoded. The second connect falls inside the
        // connect interval, so only one /v0/event is expected.
        tracker.connect("myapp://open?x=a%20b", "optin");
        tracker.connect();
        Map<String, String> params = await(tracker, "/v0/event", 1).get(0).params;
        assertNotNull(params.get("sent_at"));
        assertEquals("3", params.get("app_subversion"));
        assertEquals("com.drarenex.photorecovery", params.get("bundle_id"));
        // "a%20b" is decoded to "a b" and then form-encoded once, so the expected value ends in
        // "x%3Da+b".
        assertEquals(URLEncoder.encode("myapp://open?x=a b", "UTF-8"), params.get("deeplink_url"));
        // The signature is recomputed from the received params with the same secret and must match
        // what was sent.
        assertEquals(TenjinUtils.hmacSignature(params, "SECRET"), params.get("signature"));
    }

    @Test
    public void eventsBeforeConnectAreQueuedThenSentAndRepeatsDropped() throws Exception {
        Tracker tracker = fresh(null);
        // None of these four calls is preceded by a connect. Four /v0/event requests are expected,
        // but only three carry an event param, so the empty name produces no event entry.
        tracker.trackEvent("level_up");
        tracker.trackEvent("score", 42);
        tracker.trackEvent("mode", "hard");
        tracker.trackEvent("");
        await(tracker, "/v0/event", 4);
        // The comparison uses sets because queued events may be sent in any order.
        assertEquals(new HashSet<>(Arrays.asList("level_up:null", "score:42", "mode:hard")), new HashSet<>(events(tracker)));
        tracker.trackEvent("won");
        // The repeat is dropped, so only one more request arrives, for a total of five.
        tracker.trackEvent("won");
        await(tracker, "/v0/event", 5);
    }

    @Test
    public void purchasesPostWithValidCurrencyAndQuantityAndReplayEncodedOnce() throws Exception {
        Tracker tracker = fresh(null);
        tracker.trackTransactionData("gems", "EUR", 1, 1.5, "r c+1", "s/1");
        tracker.trackTransactionData("gems", "EUR", 1, 1.5, "r2", "s2");
        // Both purchases are sent, but their order is not fixed, so the one with receipt "r2" is
        // identified and the other is taken.
        List<Request> data = await(tracker, "/v0/purchase", 2);
        Map<String, String> first = data.get(0).params.get("receipt").equals("r2") ? data.get(1).params : data.get(0).params;
        // The receipt is encoded exactly once: "r c+1" becomes "r+c%2B1", and "s/1" becomes
        // "s%2F1".
        assertEquals(URLEncoder.encode("r c+1", "UTF-8"), first.get("receipt"));
        assertEquals(URLEncoder.encode("s/1", "UTF-8"), first.get("signature"));
        tracker.trackTransaction("coins", "USD", 2, 0.99);
        // The XYZ currency and the zero quantity are both rejected, so only the USD purchase adds
        // a third request.
        tracker.trackTransaction("coins", "XYZ", 1, 0.99);
        tracker.trackTransaction("coins", "USD", 0, 0.99);
        Map<String, String> plain = await(tracker, "/v0/purchase", 3).get(2).params;
        assertEquals("coins", plain.get("product_id"));
        assertEquals("USD", plain.get("currency"));
        assertEquals("2", plain.get("quantity"));
        assertEquals("0.99", plain.get("price"));
    }

    /**
     * These plain classes expose getters under the names that the revenue readers look up by
     * reflection. They do not extend any ad SDK type.
     */
    public static class AdValue {
        public long getValueMicros() {
            // 2500 micros is 2500 / 1,000,000 = 0.0025, which the admob decimal assertion expects.
            return 2500L;
        }

        public String getCurrencyCode() {
            return "USD";
        }

        public int getPrecisionType() {
            return 1;
        }
    }

    public static class LoadedAd {
        public String getAdUnitId() {
            return "unit-1";
        }

        public ResponseInfo getResponseInfo() {
            return new ResponseInfo();
        }
    }

    public static class ResponseInfo {
        public String getResponseId() {
            return "resp-1";
        }
    }

    @Test
    public void adRevenuePostsPerNetworkWithDecimalAndMicros() throws Exception {
        Tracker tracker = fresh(null);
        tracker.trackAdMob(new AdValue(), new LoadedAd());
        // A revenue of 0.5 becomes 0.5 × 1,000,000 = 500000 micros under the max prefix.
        tracker.trackAppLovinJson("{\"revenue\":0.5,\"ad_unit_id\":\"u1\"}");
        tracker.trackIronSource(new JSONObject().put("auction_id", "a1").put("revenue", 0.25));
        Map<String, String> admob = await(tracker, "/v0/ad_impressions/admob", 1).get(0).params;
        assertEquals("0.0025", admob.get("admob[publisher_revenue_decimal]"));
        assertEquals("2500", admob.get("admob[publisher_revenue_micro]"));
        assertEquals("unit-1", admob.get("admob[ad_unit_id]"));
        assertEquals("resp-1", admob.get("admob[response_id]"));
        Map<String, String> max = await(tracker, "/v0/ad_impressions/max", 1).get(0).params;
        assertEquals("500000", max.get("max[publisher_revenue_micro]"));
        assertEquals("applovin", max.get("ad_revenue_mediation"));
        Map<String, String> ironSource = await(tracker, "/v0/ad_impressions/ironsource", 1).get(0).params;
        // The IronSource revenue is passed through as the decimal 0.25.
        assertEquals("0.25", ironSource.get("ironsource[publisher_revenue_decimal]"));
    }

    @Test
    public void adRevenueFromAStringThatIsNotJsonSendsNothing() throws Exception {
        // The test connects first so that sessionId is set before checking for sends that must not
        // happen.
        Tracker tracker = connected(null);
        tracker.trackAdMobJson("{broken");
        tracker.trackAppLovinJson("{broken");
        tracker.trackIronSourceJson("{broken");
        tracker.trackHyperBidJson("{broken");
        tracker.trackTopOnJson("{broken");
        // Nothing is expected to arrive, so the test idles for a fixed 500 ms instead of polling
        // for a count.
        TestSupport.idleFor(500);
        assertTrue(TestSupport.received().stream().noneMatch(r -> r.path.startsWith("/v0/ad_impressions/")
                && field(tracker, "sessionId").equals(r.params.get("session_id"))));
    }

    @Test
    public void failedAdImpressionIsQueuedAndReplayedAfterConnect() throws Exception {
        Tracker tracker = fresh(null);
        // With the host refused, the admob impression fails and is queued under
        // "ad_revenue.admob." followed by its ad_unit_id.
        setHost(tracker, closedHost());
        tracker.trackAdMob(new JSONObject().put("ad_unit_id", "u2").put("value_micros", 1000));
        awaitQueued(tracker, "ad_revenue.admob.u2");
        // The test restores the host from the same environment variable that SubscriptionConfig
        // uses as its default.
        setHost(tracker, System.getenv(ConfigKeys.BASE_HOST_KEY));
        tracker.connect();
        // The replayed impression keeps its original payload: value_micros 1000.
        assertEquals("1000", await(tracker, "/v0/ad_impressions/admob", 1).get(0).params.get("admob[value_micros]"));
    }

    @Test
    public void attributionBeforeAnyConnectCallsBackOnMainThread() throws Exception {
        Tracker tracker = fresh(null);
        AtomicReference<Map<String, String>> result = new AtomicReference<>();
        // The callback itself asserts that it runs on the main looper, even though the lookup
        // happens off that thread.
        tracker.getAttributionInfo(map -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            result.set(map);
        });
        TestSupport.idleUntil(() -> result.get() != null, 20000);
        // With no stored referrer, attribution reports "organic" and the device's unchanged
        // advertising id.
        assertEquals("organic", result.get().get("ad_network"));
        assertEquals(DEVICE_ADVERTISING_ID, result.get().get("advertising_id"));
        // Exactly one /v0/user request is expected to produce the attribution.
        assertEquals(1, sent(tracker, "/v0/user").size());
    }

    @Test
    public void installWithAReferrerIsAttributedToItsCampaign() throws Exception {
        // The referrer is stored before fresh() so that the new tracker reads it. utm_source
        // becomes ad_network, utm_campaign becomes campaign_name, and utm_id becomes campaign_id.
        app.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE).edit()
                .putString("installReferrer", "utm_source=adnet&utm_medium=cpc&utm_campaign=spring&utm_id=c7").commit();
        Tracker tracker = fresh(null);
        AtomicReference<Map<String, String>> result = new AtomicReference<>();
        tracker.getAttributionInfo(result::set);
        TestSupport.idleUntil(() -> result.get() != null, 20000);
        assertEquals("adnet", result.get().get("ad_network"));
        assertEquals("spring", result.get().get("campaign_name"));
        assertEquals("c7", result.get().get("campaign_id"));
        AtomicReference<Boolean> attributed = new AtomicReference<>();
        tracker.getDeeplink((isAttributed, first, map) -> attributed.set(isAttributed));
        TestSupport.idleUntil(() -> attributed.get() != null, 20000);
        // A referrer campaign makes getDeeplink report the install as attributed.
        assertTrue(attributed.get());
    }

    @Test
    public void everyDeeplinkRequestCallsBackWithTheFirstLaunchFlag() throws Exception {
        Tracker tracker = connected(null);
        List<Boolean> firstLaunch = new ArrayList<>();
        List<Map<String, String>> fields = new ArrayList<>();
        // The lambda asserts inside itself that an organic install is never reported as
        // attributed.
        ConsentCallback callback = (attributed, first, map) -> {
            assertFalse(attributed);
            firstLaunch.add(first);
            fields.add(map);
        };
        tracker.getDeeplink(callback);
        TestSupport.idleUntil(() -> firstLaunch.size() == 1, 20000);
        // Idling 1100 ms keeps the second call out of the repeat window that the throttle test
        // also clears with 1100 ms.
        TestSupport.idleFor(1100);
        tracker.getDeeplink(callback);
        TestSupport.idleUntil(() -> firstLaunch.size() == 2, 20000);
        // Only the first answer flags the first launch. Later answers still carry the attribution
        // fields.
        assertEquals(Arrays.asList(true, false), firstLaunch);
        assertEquals("organic", fields.get(1).get("ad_network"));
    }

    @Test
    public void conversionUpdatesPostAndAFailedOneIsReplayedAsConversion() throws Exception {
        Tracker tracker = fresh(null);
        tracker.requestConversionUpdate(5);
        // A conversion update posts its value directly, with conversion_value "5".
        assertEquals("5", await(tracker, "/v0/conversion-values", 1).get(0).params.get("conversion_value"));
        setHost(tracker, closedHost());
        tracker.requestConversionUpdate(6);
        // The failed update is queued as "requestConversionUpdate.6".
        awaitQueued(tracker, "requestConversionUpdate.6");
        setHost(tracker, System.getenv(ConfigKeys.BASE_HOST_KEY));
        // Interval 0 ensures this connect is not skipped as too soon after an earlier one, so the
        // replay runs.
        tracker.setConnectInterval(0);
        tracker.connect();
        assertEquals("6", await(tracker, "/v0/conversion-values", 2).get(1).params.get("conversion_value"));
        // The replay goes to /v0/conversion-values, never to /v0/event.
        assertTrue(events(tracker).isEmpty());
    }

    @Test
    public void throttleWindowRestartsWithThePassingCall() throws Exception {
        Tracker tracker = connected(null);
        tracker.requestConversionUpdate(3);
        await(tracker, "/v0/conversion-values", 1);
        TestSupport.idleFor(1100);
        // After 1100 ms this call passes, and the call right after it is dropped, for two posts in
        // total. The window is measured from the call that passed, not from the first call.
        tracker.requestConversionUpdate(3);
        tracker.requestConversionUpdate(3);
        await(tracker, "/v0/conversion-values", 2);
    }

    @Test
    public void privacySettingsShapeWhatIsSentAndSigned() throws Exception {
        Tracker tracker = fresh("SECRET");
        // When opted out, only seven required keys are sent, and the signature covers just those
        // keys.
        tracker.connect(null, "optout");
        Map<String, String> optedOut = await(tracker, "/v0/event", 1).get(0).params;
        assertEquals(new HashSet<>(Arrays.asList("bundle_id", "platform", "session_id", "tenjin_id", "sdk_version",
                "sent_at", "signature")), optedOut.keySet());
        assertEquals(TenjinUtils.hmacSignature(optedOut, "SECRET"), optedOut.get("signature"));
        tracker.setConnectInterval(0);
        // "device" is both allowed and blocked, and blocking wins. "app_store" is not on the
        // allowed list, so it is left out as well.
        tracker.setAllowedParams(new String[]{"locale", "device"});
        tracker.setBlockedParams(new String[]{"device"});
        tracker.connect(null, "optin");
        Map<String, String> allowed = await(tracker, "/v0/event", 2).get(1).params;
        assertTrue(allowed.containsKey("locale"));
        assertFalse(allowed.containsKey("device"));
        assertFalse(allowed.containsKey("app_store"));
    }

    @Test
    public void deviceIdentifiersAndStoreReachTheConnect() throws Exception {
        // These set the static values read by the ad-id classes. tearDown restores them.
        com.google.android.gms.ads.identifier.AdvertisingIdClient.id = "gaid-1";
        com.huawei.hms.ads.identifier.AdvertisingIdClient.oaid = "oaid-1";
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The device id is returned only because READ_PHONE_STATE is granted on the line above.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Tracker tracker = fresh(null);
        tracker.setStore(Tracker.StoreType.amazon);
        tracker.connect();
        Map<String, String> params = await(tracker, "/v0/event", 1).get(0).params;
        assertEquals("gaid-1", params.get("advertising_id"));
        assertEquals("oaid-1", params.get("oaid"));
        assertEquals("356938035643809", params.get("imei"));
        assertEquals("amazon", params.get("app_store"));
        // tenjin_id is expected to equal the tracker's own getAdvertisingId().
        assertEquals(tracker.getAdvertisingId(), params.get("tenjin_id"));
    }

    @Test
    public void deeplinkIsNormalizedAtTheFirstStableDecodingLevel() throws Exception {
        Tracker tracker = fresh(null);
        // normalizeDeeplink is private, so the test reaches it by reflection.
        Method normalize = Tracker.class.getDeclaredMethod("normalizeDeeplink", String.class);
        normalize.setAccessible(true);
        // Inputs that decode to "a b" within two decoding levels normalize to "a+b". The
        // three-level input is instead encoded once more, with each "%" becoming "%25".
        assertEquals("a+b", normalize.invoke(tracker, "a b"));
        assertEquals("a+b", normalize.invoke(tracker, "a%20b"));
        assertEquals("a+b", normalize.invoke(tracker, "a%2520b"));
        assertEquals("a%25252520b", normalize.invoke(tracker, "a%252520b"));
    }
}
