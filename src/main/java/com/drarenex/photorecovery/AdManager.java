/*
 * Keeps ready-to-show mobile ads of five formats (interstitial, rewarded interstitial, banner,
 * full native and small native banner) in per-format lists, and hands them to screens on request.
 * Each load method asks the Google Mobile Ads SDK for one ad unit id; a loaded ad is added to its
 * list, at the front if its id is one of the two loaded first in initialize and at the back
 * otherwise. A failed load puts its unit id on that format's id queue and schedules a retry with
 * exponential back-off, and the retry loads whatever id heads the queue then. Showing, polling or
 * an impression consumes an ad and at once requeues a unit id and loads the queue head, keeping
 * the lists refilled. All per-format state lives in one shared singleton, and initialize must run
 * before any other call because it creates the store and retry handlers those calls use.
 */
package com.drarenex.photorecovery;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.ads.mediation.facebook.FacebookExtras;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.drarenex.photorecovery.activity.ImageBrowserActivity;
import com.drarenex.photorecovery.activity.Recovery2Activity;
import com.drarenex.photorecovery.util.PaperKeyValueStore;
import com.drarenex.photorecovery.util.WeakHandler;
import com.drarenex.photorecovery.util.WeakRunnable;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class AdManager {

    private static final String TAG = "v";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile AdManager instance;

    /**
     * Static and assigned only in initialize; every load, show and poll method except loadBanner
     * reads it first, so calling those before initialize dereferences null.
     */
    private static PaperKeyValueStore prefs;

    private final Context context;
    /**
     * Ordered so that ads of the two priority interstitial ids sit before all others; soft
     * references let the runtime reclaim cached ads under memory pressure.
     */
    private final List<SoftReference<InterstitialAd>> interstitialAds = new ArrayList<>();
    /**
     * Queue of interstitial unit ids waiting to be loaded again; every reload takes its id from
     * index 0, not necessarily the id just added.
     */
    private final List<String> interstitialIds = new ArrayList<>();
    private final List<SoftReference<RewardedInterstitialAd>> rewardedAds = new ArrayList<>();
    private final List<String> rewardedIds = new ArrayList<>();
    private final List<SoftReference<NativeAdView>> nativeAds = new ArrayList<>();
    private final List<String> nativeIds = new ArrayList<>();
    /**
     * Held strongly, unlike the full native views, and not entered in cachedUnitIds, so these
     * views are never reclaimed while waiting here.
     */
    private final List<NativeAdView> nativeBannerViews = new ArrayList<>();
    private final List<String> nativeBannerIds = new ArrayList<>();
    private final List<String> bannerIds = new ArrayList<>();
    private final List<AdView> bannerViews = new ArrayList<>();
    // The unit id of each cached ad's reference, so an ad collected before use can be reloaded.
    private final Map<SoftReference<?>, String> cachedUnitIds = new WeakHashMap<>();

    // Reward listeners
    private Recovery2Activity.RewardListener recoveryListener;
    private ImageBrowserActivity.PreviewRewardListener imageBrowserRewardListener;
    private ImageBrowserActivity.OpenWithRewardListener imageBrowserAdListener;

    // Failure counters, used for exponential retry back-off
    private int rewardedFailCount;
    private int interstitialFailCount;
    private int bannerFailCount;
    private int nativeFailCount;
    private int nativeBannerFailCount;

    // Retry handlers and tasks
    private static WeakHandler rewardedRetryScheduler;
    private final Runnable rewardedRetryRunnable;
    @NonNull
    private final WeakRunnable rewardedRetryTask;
    private static WeakHandler interstitialRetryScheduler;
    private final Runnable interstitialRetryRunnable;
    @NonNull
    private final WeakRunnable interstitialRetryTask;
    private static WeakHandler bannerRetryScheduler;
    private final Runnable bannerRetryRunnable;
    @NonNull
    private final WeakRunnable bannerRetryTask;
    private static WeakHandler nativeRetryScheduler;
    private final Runnable nativeRetryRunnable;
    @NonNull
    private final WeakRunnable nativeRetryTask;
    private static WeakHandler nativeBannerRetryScheduler;
    private final Runnable nativeBannerRetryRunnable;
    @NonNull
    private final WeakRunnable nativeBannerRetryTask;

    /**
     * Only reachable through getInstance. Each retry runnable reads its id queue when it runs, not
     * when it is scheduled, so a retry loads the current head, which may differ from the id whose
     * failure posted it.
     */
    private AdManager(Context context) {
        this.context = context;
        rewardedRetryRunnable = () -> {
            // An empty queue makes the retry a no-op, since an earlier retry or reload may already
            // have taken the id.
            if (!rewardedIds.isEmpty()) {
                loadRewarded(rewardedIds.remove(0));
            }
        };
        rewardedRetryTask = new WeakRunnable(rewardedRetryRunnable);
        interstitialRetryRunnable = () -> {
            if (!interstitialIds.isEmpty()) {
                loadInterstitial(interstitialIds.remove(0));
            }
        };
        interstitialRetryTask = new WeakRunnable(interstitialRetryRunnable);
        bannerRetryRunnable = () -> {
            if (!bannerIds.isEmpty()) {
                loadBanner(bannerIds.remove(0));
            }
        };
        bannerRetryTask = new WeakRunnable(bannerRetryRunnable);
        nativeRetryRunnable = () -> {
            if (!nativeIds.isEmpty()) {
                loadNative(nativeIds.remove(0));
            }
        };
        nativeRetryTask = new WeakRunnable(nativeRetryRunnable);
        nativeBannerRetryRunnable = () -> {
            if (!nativeBannerIds.isEmpty()) {
                loadNativeBanner(nativeBannerIds.remove(0));
            }
        };
        nativeBannerRetryTask = new WeakRunnable(nativeBannerRetryRunnable);
    }

    /**
     * Only the context of the first call is kept; contexts passed on later calls are ignored,
     * because the instance already exists.
     */
    public static AdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Loads the two priority ids of each format at once, then posts a second pair for each format
     * 200 ms later on the main looper. Banners are not loaded here; bannerViews fills only when
     * loadBanner is called from elsewhere.
     */
    public void initialize() {
        prefs = new PaperKeyValueStore(this.context);

        // The schedulers must exist before any load can fail, because every failure callback posts
        // its retry task to them.
        rewardedRetryScheduler = new WeakHandler();
        interstitialRetryScheduler = new WeakHandler();
        bannerRetryScheduler = new WeakHandler();
        nativeRetryScheduler = new WeakHandler();
        nativeBannerRetryScheduler = new WeakHandler();

        // These two ids are the ones the loaded-ad callbacks and show methods treat as priority,
        // placing their ads at the front of interstitialAds.
        loadInterstitial("ca-app-pub-0000000000000000/1000000001");
        loadInterstitial("ca-app-pub-0000000000000000/1000000002");
        // Delaying the second pair by 200 ms spreads the requests out instead of sending all four
        // of a format at once.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            preloadInterstitials();
        }, 200);

        loadRewarded("ca-app-pub-0000000000000000/2000000001");
        loadRewarded("ca-app-pub-0000000000000000/2000000002");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            preloadRewarded();
        }, 200);

        loadNative("ca-app-pub-0000000000000000/3000000001");
        loadNative("ca-app-pub-0000000000000000/3000000002");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            preloadNative();
        }, 200);

        loadNativeBanner("ca-app-pub-0000000000000000/4000000001");
        loadNativeBanner("ca-app-pub-0000000000000000/4000000002");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            preloadNativeBanner();
        }, 200);
    }

    private void preloadInterstitials() {
        loadInterstitial("ca-app-pub-0000000000000000/1000000003");
        loadInterstitial("ca-app-pub-0000000000000000/1000000004");
    }

    private void preloadRewarded() {
        loadRewarded("ca-app-pub-0000000000000000/2000000003");
        loadRewarded("ca-app-pub-0000000000000000/2000000004");
    }

    private void preloadNative() {
        loadNative("ca-app-pub-0000000000000000/3000000003");
        loadNative("ca-app-pub-0000000000000000/3000000004");
    }

    private void preloadNativeBanner() {
        loadNativeBanner("ca-app-pub-0000000000000000/4000000003");
        loadNativeBanner("ca-app-pub-0000000000000000/4000000004");
    }

    public void loadInterstitial(String adUnitId) {
        // Ads load only when the stored value under PURCHASE_ADS_KEY exists and is false; a
        // missing value or true returns before any request is made.
        if (prefs.get(PurchaseKeys.PURCHASE_ADS_KEY) == null || ((Boolean) prefs.get(PurchaseKeys.PURCHASE_ADS_KEY))) return;

        AdRequest adRequest = new AdRequest.Builder().build();
        if (this.context == null) return;

        InterstitialAd.load(this.context, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // The failed id joins the queue tail; the retry scheduled below loads the queue
                // head, so ids are retried in the order they failed.
                interstitialIds.add(adUnitId);
                if (BuildConfig.DEBUG)
                Log.i(TAG, "onAdFailedToLoadInterstitialAd: " + adUnitId);
                interstitialFailCount++;
                // Back-off is 4 to the power of the failure count, capped at 6, in seconds: 1
                // failure waits 4 s, 2 wait 16 s, 3 wait 64 s, and 6 or more wait 4096 s (about 68
                // minutes).
                long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(4, Math.min(6, interstitialFailCount)));
                interstitialRetryScheduler.postDelayed(interstitialRetryTask, delay);
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd adLoad) {
                if (BuildConfig.DEBUG)
                Log.i(TAG, "onInterstitialAdLoaded: " + adLoad.getAdUnitId());
                // The unit id is recorded against the reference itself, so if the ad is reclaimed
                // before it is shown the show methods can still find which id to reload.
                SoftReference<InterstitialAd> adRef = new SoftReference<>(adLoad);
                cachedUnitIds.put(adRef, adUnitId);
                // Priority ads go to index 0, so the fallback remove(0) in the show methods also
                // favours them; other ads queue at the tail in load order.
                if (adLoad.getAdUnitId().equals("ca-app-pub-0000000000000000/1000000001") || adLoad.getAdUnitId().equals("ca-app-pub-0000000000000000/1000000002")) {
                    interstitialAds.add(0, adRef);
                }else {
                    interstitialAds.add(adRef);
                }

                // A success resets the shared counter, so the next failure of any interstitial id
                // starts again at the 4 s delay.
                interstitialFailCount = 0;
            }
        });
    }

    /**
     * Creates a new AdView per call and keeps it only once it loads; unlike the other load methods
     * it does not read the stored purchase value or check context.
     */
    public void loadBanner(String adUnitId) {
        AdView adView = new AdView(this.context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (BuildConfig.DEBUG)
                Log.i(TAG, "onBannerAdLoaded: " + adView.getAdUnitId());
                // Priority banner ids go to the front, matching the order pollBannerView searches
                // in.
                if (adView.getAdUnitId().equals("ca-app-pub-0000000000000000/5000000001") || adView.getAdUnitId().equals("ca-app-pub-0000000000000000/5000000002")) {
                    bannerViews.add(0, adView);
                }else {
                    bannerViews.add(adView);
                }

                bannerFailCount = 0;
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Same queue-and-back-off scheme as interstitials, with its own counter; for
                // example a third consecutive failure waits 64 s.
                bannerIds.add(adUnitId);
                if (BuildConfig.DEBUG)
                Log.i(TAG, "onBannerAdFailedToLoad: " + adUnitId);
                bannerFailCount++;
                long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(4, Math.min(6, bannerFailCount)));
                bannerRetryScheduler.postDelayed(bannerRetryTask, delay);
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdImpression() {
                // After each impression, this unit id goes to the back of the queue and a new
                // banner loads for the id taken from the head.
                bannerIds.add(adUnitId);
                loadBanner(bannerIds.remove(0));
                super.onAdImpression();
            }
        });
        // The listener is attached before loadAd so the loaded and failed callbacks are in place
        // when the request completes.
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads one full native ad and builds its view at once, so pollNativeAdView can hand out a
     * populated NativeAdView directly.
     */
    public void loadNative(String adUnitId) {
        if (prefs.get(PurchaseKeys.PURCHASE_ADS_KEY) == null || ((Boolean) prefs.get(PurchaseKeys.PURCHASE_ADS_KEY))) return;
        if (this.context == null) return;

        AdLoader.Builder builder = new AdLoader.Builder(this.context, adUnitId);

        builder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd unifiedNativeAd) {
                        if (BuildConfig.DEBUG)
                        Log.i(TAG, "onNativeAdLoaded: " +adUnitId);
                        // Inflated from the application instance with no parent, so the view is
                        // not tied to any screen until a caller attaches it.
                        NativeAdView adView = (NativeAdView) LayoutInflater.from(App.getInstance()).inflate(R.layout.ad_unified, null, false);
                        // The view is held softly and its unit id is mapped to that reference, so
                        // a reclaimed view can be reloaded by pollNativeAdView.
                        SoftReference<NativeAdView> nativeView = new SoftReference<>(adView);
                        cachedUnitIds.put(nativeView, adUnitId);
                        populateNativeAdView(unifiedNativeAd, nativeView);
                        if (adUnitId.equals("ca-app-pub-0000000000000000/3000000001") ||adUnitId.equals("ca-app-pub-0000000000000000/3000000002")) {
                            nativeAds.add(0, nativeView);
                        } else {
                            nativeAds.add(nativeView);
                        }

                        nativeFailCount = 0;
                    }
                });
        // Video options, part of the native options the loader is built with
        VideoOptions videoOptions =
                new VideoOptions.Builder()
                        .setStartMuted(false)
                        .build();

        AdLoader adLoader =
                builder
                        .withAdListener(
                                new AdListener() {
                                    @Override
                                    public void onAdClosed() {

                                        super.onAdClosed();
                                    }

                                    @Override
                                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                        // Reuses the same back-off formula with nativeFailCount,
                                        // so failures of different native ids push each other's
                                        // delays up.
                                        nativeIds.add(adUnitId);
                                        if (BuildConfig.DEBUG)
                                        Log.i(TAG, "onNativeAdFailedToLoad: " + adUnitId + loadAdError.getMessage());
                                        nativeFailCount++;
                                        long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(4, Math.min(6, nativeFailCount)));
                                        nativeRetryScheduler.postDelayed(nativeRetryTask, delay);
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        if (BuildConfig.DEBUG)
                                        Log.i(TAG, "onNativeAdImpression: " +adUnitId);
                                        // An impression triggers a replacement load; a priority id
                                        // goes to the queue head and so is reloaded by the very
                                        // next remove(0), while other ids wait their turn at the
                                        // tail.
                                        if (adUnitId.equals("ca-app-pub-0000000000000000/3000000001") ||adUnitId.equals("ca-app-pub-0000000000000000/3000000002")) {
                                            nativeIds.add(0, adUnitId);
                                        } else {
                                            nativeIds.add(adUnitId);
                                        }
                                        loadNative(nativeIds.remove(0));
                                        super.onAdImpression();
                                    }
                                })
                        .withNativeAdOptions(
                                new NativeAdOptions.Builder()
                                        .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT)
                                        .setRequestMultipleImages(true)
                                        .setVideoOptions(videoOptions)
                                        .build())
                        .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads a small native ad into the compact template layout; these views are kept strongly in
     * nativeBannerViews and handed out by pollNativeBannerView.
     */
    public void loadNativeBanner(String adUnitId) {
        if (prefs.get(PurchaseKeys.PURCHASE_ADS_KEY) == null || ((Boolean) prefs.get(PurchaseKeys.PURCHASE_ADS_KEY))) return;
        if (this.context == null) return;

        AdLoader.Builder builder = new AdLoader.Builder(this.context, adUnitId);

        builder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd unifiedNativeAd) {
                        // Populated as soon as it is inflated, so each list entry is ready to
                        // display without further binding.
                        NativeAdView adView = (NativeAdView) LayoutInflater.from(App.getInstance()).inflate(R.layout.gnt_small_template_view, null, false);
                        populateNativeBannerView(unifiedNativeAd, adView);

                        if (adUnitId.equals("ca-app-pub-0000000000000000/4000000001") ||adUnitId.equals("ca-app-pub-0000000000000000/4000000002")) {
                            nativeBannerViews.add(0, adView);
                        } else {
                            nativeBannerViews.add(adView);
                        }

                        if (BuildConfig.DEBUG)
                        Log.i(TAG, "onNativeAdBannerLoaded: " + adUnitId);
                        nativeBannerFailCount = 0;
                    }
                });
        // Video options, part of the native options the loader is built with
        VideoOptions videoOptions =
                new VideoOptions.Builder()
                        .setStartMuted(false)
                        .build();

        AdLoader adLoader =
                builder
                        .withAdListener(
                                new AdListener() {
                                    @Override
                                    public void onAdClosed() {

                                        super.onAdClosed();
                                    }

                                    @Override
                                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                        // The superclass is called first here, unlike the native
                                        // loader; the retry still uses the shared queue and
                                        // nativeBannerFailCount.
                                        super.onAdFailedToLoad(loadAdError);
                                        if (BuildConfig.DEBUG)
                                        Log.i(TAG, "onNativeBannerAdFailedToLoad: " + adUnitId + loadAdError.getMessage());
                                        nativeBannerIds.add(adUnitId);
                                        nativeBannerFailCount++;
                                        long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(4, Math.min(6, nativeBannerFailCount)));
                                        nativeBannerRetryScheduler.postDelayed(nativeBannerRetryTask, delay);
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        if (BuildConfig.DEBUG)
                                        Log.i(TAG, "onNativeBannerAdImpression: " +adUnitId);
                                        if (adUnitId.equals("ca-app-pub-0000000000000000/4000000001") ||adUnitId.equals("ca-app-pub-0000000000000000/4000000002")) {
                                            nativeBannerIds.add(0, adUnitId);
                                        } else {
                                            nativeBannerIds.add(adUnitId);
                                        }
                                        loadNativeBanner(nativeBannerIds.remove(0));
                                        super.onAdImpression();
                                    }
                                })
                        .withNativeAdOptions(
                                new NativeAdOptions.Builder()
                                        .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT)
                                        .setRequestMultipleImages(true)
                                        .setVideoOptions(videoOptions)
                                        .build())
                        .build();

        // The network extras bundle asks the Facebook mediation adapter to serve this request in
        // its native banner format.
        Bundle extras = new FacebookExtras().setNativeBanner(true).build();
        adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(FacebookAdapter.class, extras).build());
    }

    /**
     * Loads one rewarded interstitial and attaches a full-screen callback that, when the ad is
     * dismissed or fails to show, queues its id for a reload.
     */
    public void loadRewarded(String adUnitId) {
        if (prefs.get(PurchaseKeys.PURCHASE_ADS_KEY) == null || ((Boolean) prefs.get(PurchaseKeys.PURCHASE_ADS_KEY))) return;
        if (this.context == null) return;
        RewardedInterstitialAd.load(this.context, adUnitId, new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
                // Held softly and mapped to its unit id, as with interstitials, so a reclaimed
                // ad's id can be requeued by showRewardedInterstitial.
                SoftReference<RewardedInterstitialAd> adRef = new SoftReference<>(rewardedInterstitialAd);
                cachedUnitIds.put(adRef, adUnitId);
                if (adUnitId.equals("ca-app-pub-0000000000000000/2000000001") || adUnitId.equals("ca-app-pub-0000000000000000/2000000002")) {
                    rewardedAds.add(0, adRef);
                }else {
                    rewardedAds.add(adRef);
                }

                rewardedFailCount = 0;
                rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        rewardedFailCount = 0;
                        // After a dismissal a priority id is put back at the queue head and the
                        // failure count reset, so the retry posted next reloads that same id.
                        if (adUnitId.equals("ca-app-pub-0000000000000000/2000000001") || adUnitId.equals("ca-app-pub-0000000000000000/2000000002")) {
                            rewardedIds.add(0, adUnitId);
                        } else {
                            rewardedIds.add(adUnitId);
                        }
                        // A zero delay posts the reload at once instead of waiting for back-off,
                        // since a dismissal is not a failure.
                        rewardedRetryScheduler.postDelayed(rewardedRetryTask, 0);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        // A failed show counts as a failure, so the retry waits 4^min(6, count)
                        // seconds, for example 16 s after the second one.
                        rewardedIds.add(adUnitId);
                        rewardedFailCount++;
                        long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(4, Math.min(6, rewardedFailCount)));
                        rewardedRetryScheduler.postDelayed(rewardedRetryTask, delay);
                    }
                });
                if (BuildConfig.DEBUG)
                Log.i(TAG, "onRewardedInterstitialAdLoad" +adUnitId);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                if (BuildConfig.DEBUG)
                Log.i(TAG, "onRewardedInterstitialAdAdFailedToLoad" +adUnitId);
                rewardedIds.add(adUnitId);
                rewardedFailCount++;
                long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(4, Math.min(6, rewardedFailCount)));
                rewardedRetryScheduler.postDelayed(rewardedRetryTask, delay);
            }
        });
    }

    /**
     * Stores whatever the reference points at now; a null reference, or one already cleared,
     * leaves the field null and suppresses the recovery case of showRewardedInterstitial.
     */
    public void setRecoveryListener(@Nullable WeakReference<Recovery2Activity.RewardListener>  listenerRef) {
        if (listenerRef == null) {
            this.recoveryListener = null;
            return;
        }
        this.recoveryListener = listenerRef.get();
    }

    /**
     * Same rule as setRecoveryListener, for the listener used by adType 2.
     */
    public void setImageBrowserRewardListener(@Nullable WeakReference<ImageBrowserActivity.PreviewRewardListener> listenerRef) {
        if (listenerRef == null) {
            this.imageBrowserRewardListener = null;
            return;
        }
        this.imageBrowserRewardListener = listenerRef.get();
    }

    /**
     * Same rule as setRecoveryListener, for the listener used by adType 1.
     */
    public void setImageBrowserAdListener(@Nullable WeakReference<ImageBrowserActivity.OpenWithRewardListener> listenerRef) {
        if (listenerRef == null) {
            imageBrowserAdListener = null;
            return;
        }
        this.imageBrowserAdListener = listenerRef.get();
    }

    /**
     * Takes the first live ad of a priority id, or else the list head, sets the given callback on
     * it and shows it on the activity if the activity still exists.
     */
    public void showInterstitial(WeakReference<Activity> activityRef, FullScreenContentCallback callback) {
        if (prefs.get(PurchaseKeys.PURCHASE_ADS_KEY) == null || ((Boolean) prefs.get(PurchaseKeys.PURCHASE_ADS_KEY))) return;
        if (interstitialAds.isEmpty()) return;

        InterstitialAd ad = null;
        // The scan skips reclaimed entries and stops at the first live priority ad, removing it
        // from the list before it is shown.
        for (int i = 0; i < interstitialAds.size(); i++) {
            if (interstitialAds.get(i).get() != null && (interstitialAds.get(i).get().getAdUnitId().equals("ca-app-pub-0000000000000000/1000000001") || interstitialAds.get(i).get().getAdUnitId().equals("ca-app-pub-0000000000000000/1000000002"))) {
                ad = interstitialAds.remove(i).get();
                break;
            }
        }
        // remove(0) may yield null when the soft reference was cleared. That entry is then dropped,
        // its unit id queued and the queue head loaded, and the method returns with nothing shown.
        SoftReference<InterstitialAd> head = ad == null ? interstitialAds.remove(0) : null;
        if (head != null) ad = head.get();
        if (ad == null) {
            interstitialIds.add(cachedUnitIds.get(head));
            loadInterstitial(interstitialIds.remove(0));
            return;
        }

        // When the activity is gone the ad is still removed from the list and the replacement load
        // below still runs.
        if (activityRef.get() != null) {
            ad.setFullScreenContentCallback(callback);
            ad.show(activityRef.get());
        }

        // Each show starts a replacement load: the shown id is appended and the queue head is
        // loaded, keeping the number of pending ads steady.
        interstitialIds.add(ad.getAdUnitId());
        loadInterstitial(interstitialIds.remove(0));
        if (BuildConfig.DEBUG)
        Log.i(TAG, "showInterstitialAd: " + ad.getAdUnitId());
    }

    /**
     * Same selection and replacement as showInterstitial, but without a caller callback; returns
     * true once an ad was taken, even when the activity is gone and nothing appears.
     */
    public boolean tryShowInterstitial(WeakReference<Activity> activityRef) {
        if (prefs.get(PurchaseKeys.PURCHASE_ADS_KEY) == null || ((Boolean) prefs.get(PurchaseKeys.PURCHASE_ADS_KEY))) return false;
        if (interstitialAds.isEmpty()) return false;

        InterstitialAd ad = null;
        for (int i = 0; i < interstitialAds.size(); i++) {
            if (interstitialAds.get(i).get() != null && (interstitialAds.get(i).get().getAdUnitId().equals("ca-app-pub-0000000000000000/1000000001") || interstitialAds.get(i).get().getAdUnitId().equals("ca-app-pub-0000000000000000/1000000002"))) {
                ad = interstitialAds.remove(i).get();
                break;
            }
        }
        SoftReference<InterstitialAd> head = ad == null ? interstitialAds.remove(0) : null;
        if (head != null) ad = head.get();
        if (ad == null) {
            interstitialIds.add(cachedUnitIds.get(head));
            loadInterstitial(interstitialIds.remove(0));
            return false;
        }

        if (activityRef.get() != null) {
            ad.show(activityRef.get());
        }

        interstitialIds.add(ad.getAdUnitId());
        loadInterstitial(interstitialIds.remove(0));
        if (BuildConfig.DEBUG)
        Log.i(TAG, "showInterstitialAd: " + ad.getAdUnitId());
        return true;
    }

    /**
     * adType selects the reward listener: 0 uses the recovery listener, 1 the open-with listener,
     * 2 the preview listener. Returns true once an ad is taken and a replacement load begun.
     */
    public boolean showRewardedInterstitial(int adType, WeakReference<Activity> activityRef) {
        if (prefs.get(PurchaseKeys.PURCHASE_ADS_KEY) == null || ((Boolean) prefs.get(PurchaseKeys.PURCHASE_ADS_KEY))) return false;
        if (rewardedAds.isEmpty()) return false;

        RewardedInterstitialAd ad = null;
        for (int i = 0; i < rewardedAds.size(); i++) {
            if (rewardedAds.get(i).get() != null && (rewardedAds.get(i).get().getAdUnitId().equals("ca-app-pub-0000000000000000/2000000001") || rewardedAds.get(i).get().getAdUnitId().equals("ca-app-pub-0000000000000000/2000000002"))) {
                ad = rewardedAds.remove(i).get();
                break;
            }
        }
        SoftReference<RewardedInterstitialAd> head = ad == null ? rewardedAds.remove(0) : null;
        if (head != null) ad = head.get();
        if (ad == null) {
            rewardedIds.add(cachedUnitIds.get(head));
            loadRewarded(rewardedIds.remove(0));
            return false;
        }

        // If context is null the ad already removed above is dropped without requeueing its id and
        // false is returned.
        if (this.context != null) {
            if (activityRef.get() != null) {
                // A missing listener for the chosen case, or an adType other than 0, 1 or 2, shows
                // nothing, yet the ad is still consumed and true returned.
                switch (adType) {
                    case 0:
                        if (recoveryListener != null)
                            ad.show(activityRef.get(), recoveryListener);
                        break;
                    case 1:
                        if (imageBrowserAdListener != null)
                            ad.show(activityRef.get(), imageBrowserAdListener);
                        break;
                    case 2:
                        if (imageBrowserRewardListener != null)
                            ad.show(activityRef.get(), imageBrowserRewardListener);
                        break;
                }
            }
        } else {
            return false;
        }

        // The shown id goes to the tail and the head is loaded; the dismissal callback set in
        // loadRewarded queues the id again when the ad closes.
        rewardedIds.add(ad.getAdUnitId());
        loadRewarded(rewardedIds.remove(0));
        if (BuildConfig.DEBUG)
        Log.i(TAG, "showRewardedInterstitialAd: " + ad.getAdUnitId());
        return true;
    }

    /**
     * Returns null when ads are disabled by the stored value or no banner has loaded; otherwise
     * removes and returns one banner, which the caller now owns.
     */
    public AdView pollBannerView() {
        if (prefs.get(PurchaseKeys.PURCHASE_ADS_KEY) == null || ((Boolean) prefs.get(PurchaseKeys.PURCHASE_ADS_KEY))) return null;
        if (bannerViews.isEmpty()) return null;

        AdView view = null;
        for (int i = 0; i < bannerViews.size(); i++) {
            // Priority banners are preferred even when they are not at the head of the list.
            if (bannerViews.get(i).getAdUnitId().equals("ca-app-pub-0000000000000000/5000000001") || bannerViews.get(i).getAdUnitId().equals("ca-app-pub-0000000000000000/5000000002")) {
                view = bannerViews.remove(i);
                break;
            }
        }
        // With no priority banner present the oldest entry at index 0 is taken; the list is known
        // to be non-empty here.
        if (view == null) view = bannerViews.remove(0);

        return view;
    }

    /**
     * Returns the oldest small native view; no replacement is loaded here, since loadNativeBanner
     * loads a new one when a shown view records an impression.
     */
    public NativeAdView pollNativeBannerView() {
        if (prefs.get(PurchaseKeys.PURCHASE_ADS_KEY) == null || ((Boolean) prefs.get(PurchaseKeys.PURCHASE_ADS_KEY))) return null;
        if (nativeBannerViews.isEmpty()) return null;

        return nativeBannerViews.remove(0);
    }

    /**
     * Returns the first full native view still held, or null when ads are disabled or none remain
     * after reclaimed heads are dropped.
     */
    public NativeAdView pollNativeAdView() {
        if (prefs.get(PurchaseKeys.PURCHASE_ADS_KEY) == null || ((Boolean) prefs.get(PurchaseKeys.PURCHASE_ADS_KEY))) return null;
        // Heads whose soft reference has been cleared are dropped and their unit ids queued and
        // loaded, so a later live entry is still handed out.
        while (!nativeAds.isEmpty() && nativeAds.get(0).get() == null) {
            nativeIds.add(cachedUnitIds.get(nativeAds.remove(0)));
            loadNative(nativeIds.remove(0));
        }
        // Checked again because the loop ends as soon as the list empties or its head is live.
        if (nativeAds.isEmpty() || nativeAds.get(0).get() == null) return null;

        return nativeAds.remove(0).get();
    }

    /**
     * True only when a store name is present and the advertiser is null or empty; for example
     * store set and advertiser "" gives true, both set gives false.
     */
    private boolean isStoreOnlyAd(NativeAd ad) {
        String store = ad.getStore();
        String advertiser = ad.getAdvertiser();
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
    }

    /**
     * Binds each asset view of the ad_unified layout by id, fills it from the ad and finally hands
     * the ad to the view; nothing happens if the view has already been reclaimed.
     */
    private void populateNativeAdView(NativeAd nativeAd, SoftReference<NativeAdView> adView) {
        if (adView.get() != null) {
            // Set the media view.
            adView.get().setMediaView((MediaView) adView.get().findViewById(R.id.ad_media));

            // Set other ad assets.
            adView.get().setHeadlineView(adView.get().findViewById(R.id.ad_headline));
            adView.get().setBodyView(adView.get().findViewById(R.id.ad_body));
            adView.get().setCallToActionView(adView.get().findViewById(R.id.ad_call_to_action));
            adView.get().setIconView(adView.get().findViewById(R.id.ad_app_icon));
            adView.get().setPriceView(adView.get().findViewById(R.id.ad_price));
            adView.get().setStarRatingView(adView.get().findViewById(R.id.ad_stars));
            adView.get().setStoreView(adView.get().findViewById(R.id.ad_store));
            adView.get().setAdvertiserView(adView.get().findViewById(R.id.ad_advertiser));

            ((TextView) adView.get().getHeadlineView()).setText(nativeAd.getHeadline());

            // Missing text assets become INVISIBLE, keeping their space so the layout does not
            // shift, while a missing icon below uses GONE and frees its space.
            if (nativeAd.getBody() == null) {
                adView.get().getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.get().getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.get().getBodyView()).setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null) {
                adView.get().getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.get().getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.get().getCallToActionView()).setText(nativeAd.getCallToAction());
            }

            if (nativeAd.getIcon() == null) {
                adView.get().getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.get().getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.get().getIconView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getPrice() == null) {
                adView.get().getPriceView().setVisibility(View.INVISIBLE);
            } else {
                adView.get().getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.get().getPriceView()).setText(nativeAd.getPrice());
            }

            if (nativeAd.getStore() == null) {
                adView.get().getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.get().getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.get().getStoreView()).setText(nativeAd.getStore());
            }

            if (nativeAd.getStarRating() == null) {
                adView.get().getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) adView.get().getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                adView.get().getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getAdvertiser() == null) {
                adView.get().getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.get().getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.get().getAdvertiserView().setVisibility(View.VISIBLE);
            }
            // This method tells the Google Mobile Ads SDK that you have finished populating your
            // native ad view with this native ad. The SDK will populate the adView's MediaView
            // with the media content from this native ad.
            adView.get().setNativeAd(nativeAd);
        }
    }

    /**
     * Fills the compact template: headline, call to action, icon, and one secondary line that
     * shows either a star rating or a store or advertiser name.
     */
    private void populateNativeBannerView(NativeAd nativeAd, NativeAdView adView) {
        TextView headlineView = adView.findViewById(R.id.primary);
        TextView tertiaryView = adView.findViewById(R.id.secondary);
        RatingBar ratingBar = adView.findViewById(R.id.rating_bar);
        // The rating bar is disabled so it only displays the ad's rating and cannot be changed by
        // touch.
        ratingBar.setEnabled(false);
        Button cta = adView.findViewById(R.id.cta);
        ImageView iconView = adView.findViewById(R.id.icon);
        MediaView mediaView = adView.findViewById(R.id.media_view);

        String secondaryText = "";
        Double rating = nativeAd.getStarRating();
        String ad_store = nativeAd.getStore();
        String ad_advertiser = nativeAd.getAdvertiser();
        String headline = nativeAd.getHeadline();
        String cta_text = nativeAd.getCallToAction();
        NativeAd.Image icon = nativeAd.getIcon();

        adView.setCallToActionView(cta);
        adView.setHeadlineView(headlineView);
        adView.setMediaView(mediaView);
        tertiaryView.setVisibility(View.VISIBLE);

        // The secondary line is registered as the store view for store-only ads and as the
        // advertiser view when an advertiser exists; with neither it stays unregistered and shows
        // empty text.
        if (isStoreOnlyAd(nativeAd)) {
            adView.setStoreView(tertiaryView);
            secondaryText = ad_store;
        } else if (!TextUtils.isEmpty(ad_advertiser)) {
            adView.setAdvertiserView(tertiaryView);
            secondaryText = ad_advertiser;
        } else {
            secondaryText = "";
        }

        headlineView.setText(headline);
        cta.setText(cta_text);

        // Set the secondary view to be the star rating if available.
        if (rating != null && rating > 0) {
            // A positive rating replaces the text line: for a store-only ad rated 4.5 the store
            // text is hidden and the bar shows 4.5 of 5 stars. A null or zero rating shows the
            // text instead.
            tertiaryView.setVisibility(View.GONE);
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setMax(5);
            ratingBar.setRating(rating.floatValue());
            adView.setStarRatingView(ratingBar);
        } else {
            tertiaryView.setText(secondaryText);
            tertiaryView.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.GONE);
        }

        if (icon != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon.getDrawable());
        } else {
            iconView.setVisibility(View.GONE);
        }
        // Called last, after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Detaches each cached full native view that is still held from a FrameLayout parent, so it
     * can be added to another container; Android rejects adding a view that already has a parent.
     */
    public void clearNativeAdParents() {
        for (int i = 0; i < nativeAds.size(); i++) {
            if (nativeAds.get(i).get() == null) continue;
            ViewParent adParent = nativeAds.get(i).get().getParent();
            if (adParent instanceof FrameLayout) {
                FrameLayout adFrame = (FrameLayout) adParent;
                // Clears every child of that frame, not only the ad view; parents of other types
                // are left untouched.
                adFrame.removeAllViews();
            }
        }
    }
}
