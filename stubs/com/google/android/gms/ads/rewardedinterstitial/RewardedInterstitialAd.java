package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StubAdServer;
import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Stand-in for Google Mobile Ads' rewarded interstitial: show() grants the reward first, then runs
 * its full-screen callback, shown then dismissed.
 */
public class RewardedInterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private RewardedInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback loadCallback) {
        StubAdServer.answer(() -> loadCallback.onAdLoaded(new RewardedInterstitialAd(adUnitId)), loadCallback::onAdFailedToLoad);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Shows nothing: unlike the Google Mobile Ads SDK, which displays the ad and calls the
     * listener only once the user earns the reward, this stub grants the reward at once.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        listener.onUserEarnedReward(new RewardItem() {
        });
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
