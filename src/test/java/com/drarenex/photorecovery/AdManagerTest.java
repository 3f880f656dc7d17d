/*
 * Tests the AdManager singleton that App builds, on the ad SDK test classes. setUp starts a plain
 * Activity and idles 300 ms so that the loads begun at startup can finish. The queues are read by
 * field name through TestSupport to check reloads and removals. Headlines start with three
 * characters before the unit id, which the tests strip with substring(3).
 */
package com.drarenex.photorecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarenex.photorecovery.activity.Recovery2Activity;
import com.drarenex.photorecovery.util.PaperKeyValueStore;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.StubAdServer;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import io.paperdb.Paper;

/**
 * AdManager as the app's start sets it up, on the ad stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Shared unit prefix. Each test appends a ten-digit suffix to select a unit.
     */
    private static final String UNIT = "ca-app-pub-0000000000000000/";
    private AdManager ads;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ads = AdManager.getInstance(App.getInstance());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This gives the startup loads time to fill the queues before the first poll.
        TestSupport.idleFor(300);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.awaitAppTracker();
    }

    private static String headline(NativeAdView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Object field(String name) {
        // Passing null works only because setUp has already created the instance.
        return TestSupport.field(AdManager.getInstance(null), name);
    }

    @Test
    public void everyKindLoadsAndHandsOutItsPreferredIdsFirst() throws Exception {
        List<String> shown = new ArrayList<>();
        ads.showInterstitial(new WeakReference<>(activity), new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                shown.add("interstitial");
            }
        });
        // The list is checked without idling, so the dismiss callback must run within
        // showInterstitial.
        assertEquals(List.of("interstitial"), shown);
        // Another interstitial is still cached after the first one is shown.
        assertTrue(ads.tryShowInterstitial(new WeakReference<>(activity)));
        // Native ads come out in preference order (suffix 2, then 1, then 3), not in the order
        // they loaded.
        assertEquals(UNIT + "3000000002", headline(ads.pollNativeAdView(), R.id.ad_headline).substring(3));
        assertEquals(UNIT + "3000000001", headline(ads.pollNativeAdView(), R.id.ad_headline).substring(3));
        assertEquals(UNIT + "3000000003", headline(ads.pollNativeAdView(), R.id.ad_headline).substring(3));
        assertEquals(UNIT + "4000000002", headline(ads.pollNativeBannerView(), R.id.primary).substring(3));
        ads.loadBanner(UNIT + "5000000003");
        // Banners follow the same rule: 5000000001 is loaded second but polled first.
        ads.loadBanner(UNIT + "5000000001");
        TestSupport.idleFor(100);
        assertEquals(UNIT + "5000000001", ads.pollBannerView().getAdUnitId());
        assertEquals(UNIT + "5000000003", ads.pollBannerView().getAdUnitId());
    }

    @Test
    public void rewardedAdsRewardTheListenerOfTheirType() throws Exception {
        List<String> rewards = new ArrayList<>();
        // The activity is built but not set up. It serves only as the outer instance for the inner
        // RewardListener.
        Recovery2Activity host = Robolectric.buildActivity(Recovery2Activity.class).get();
        Recovery2Activity.RewardListener recovery = host.new RewardListener() {
            @Override
            public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem item) {
                rewards.add("recovery");
            }
        };
        ads.setRecoveryListener(new WeakReference<>(recovery));
        assertTrue(ads.showRewardedInterstitial(0, new WeakReference<>(activity)));
        assertTrue(ads.showRewardedInterstitial(1, new WeakReference<>(activity)));
        // Both types show, but only type 0 reaches the recovery listener. Type 1 rewards no
        // listener here.
        assertEquals(List.of("recovery"), rewards);
        @SuppressWarnings("unchecked")
        List<String> queued = (List<String>) field("rewardedIds");
        TestSupport.idleFor(100);
        // After the shows, no rewarded unit remains waiting in rewardedIds.
        assertTrue(queued.isEmpty());
    }

    @Test
    public void impressionsReloadAndTheBannerQueueIsDrained() throws Exception {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        List<NativeAdView> natives = new ArrayList<>();
        // This drains the native queue until poll returns null. Four ads are expected.
        for (NativeAdView view = ads.pollNativeAdView(); view != null; view = ads.pollNativeAdView()) {
            natives.add(view);
        }
        assertEquals(4, natives.size());
        root.addView(natives.get(0));
        TestSupport.idleFor(100);
        // Attaching a native view records an impression, and a reload refills the queue.
        assertNotNull(ads.pollNativeAdView());

        ads.loadBanner(UNIT + "5000000001");
        TestSupport.idleFor(100);
        AdView banner = ads.pollBannerView();
        root.addView(banner);
        TestSupport.idleFor(100);
        // Once the banner is on screen, its unit leaves bannerIds and the same unit is reloaded,
        // so the next poll returns it again.
        assertTrue(((List<?>) field("bannerIds")).isEmpty());
        assertEquals(UNIT + "5000000001", ads.pollBannerView().getAdUnitId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void collectedCachedAdsAreDroppedAndTheirUnitsReloaded() throws Exception {
        List<SoftReference<?>> natives = (List<SoftReference<?>>) field("nativeAds");
        int nativeCount = natives.size();
        // Clearing the SoftReference makes the first cached ad look garbage-collected.
        natives.get(0).clear();
        assertNotNull(ads.pollNativeAdView());
        List<SoftReference<?>> interstitials = (List<SoftReference<?>>) field("interstitialAds");
        String head = ((InterstitialAd) interstitials.get(0).get()).getAdUnitId();
        // With every interstitial cleared, showInterstitial drops them all and only the head unit
        // is expected to be reloaded.
        interstitials.forEach(SoftReference::clear);
        ads.showInterstitial(new WeakReference<>(activity), null);
        TestSupport.idleFor(100);
        assertEquals(nativeCount - 1, natives.size());
        // The list ends holding exactly one live ad, the one whose unit id was at the head.
        assertEquals(List.of(head), interstitials.stream().map(ref -> (InterstitialAd) ref.get())
                .filter(Objects::nonNull).map(InterstitialAd::getAdUnitId).collect(Collectors.toList()));
    }

    @Test
    public void failedLoadsRetryAfterFourToTheNSecondsCappedAt4096() throws Exception {
        StubAdServer.failLoads = true;
        // Every load fails. The retry delay is 4 to the power of the fail count, in seconds,
        // capped at 4096.
        ads.loadInterstitial(UNIT + "1000000009");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, field("interstitialFailCount"));
        // After the first failure the delay is 4^1 = 4 s, so nothing happens at 3999 ms and the
        // retry fires at 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertEquals(1, field("interstitialFailCount"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, field("interstitialFailCount"));
        // After the second failure the delay is 4^2 = 16 s: there is no retry at 15 s, and the
        // retry comes one second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(2, field("interstitialFailCount"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, field("interstitialFailCount"));

        // A 4^3 = 64 s retry is already pending from the third failure. When it fails, the forced
        // count of 6 becomes 7.
        TestSupport.setField(ads, "interstitialFailCount", 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
        assertEquals(7, field("interstitialFailCount"));
        // 4^7 = 16384 s is capped to 4096 s, so nothing happens at 4095 s and the retry fires at
        // 4096 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4095));
        assertEquals(7, field("interstitialFailCount"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(8, field("interstitialFailCount"));
    }

    @Test
    public void purchasedOrMissingFlagLoadsNoAds() throws Exception {
        PaperKeyValueStore store = new PaperKeyValueStore(RuntimeEnvironment.getApplication());
        // The loop covers both a stored true flag and a deleted flag. Each pass clears the static
        // instance so that getInstance builds a new one that reads the flag.
        for (Boolean purchased : new Boolean[]{true, null}) {
            TestSupport.setStatic(AdManager.class, "instance", null);
            if (purchased == null) {
                Paper.book(PaperKeyValueStore.BOOK_VALUES).delete(PurchaseKeys.PURCHASE_ADS_KEY);
            } else {
                store.b(PurchaseKeys.PURCHASE_ADS_KEY, purchased);
            }
            AdManager unpaid = AdManager.getInstance(RuntimeEnvironment.getApplication());
            unpaid.initialize();
            unpaid.loadBanner(UNIT + "5000000001");
            TestSupport.idleFor(300);
            // In both cases every poll is null and every show returns false, even after initialize
            // and an explicit banner load.
            assertNull(unpaid.pollNativeAdView());
            assertNull(unpaid.pollNativeBannerView());
            assertNull(unpaid.pollBannerView());
            assertFalse(unpaid.tryShowInterstitial(new WeakReference<>(activity)));
            assertFalse(unpaid.showRewardedInterstitial(0, new WeakReference<>(activity)));
        }
    }
}
