// Stand-in for the Google Mobile Ads SDK's RewardedInterstitialAd: loads by MobileAds' rule; showing
// it reports shown, earns its reward (unless a test's closeNextBeforeReward() call has the user
// close it first), then reports dismissed. An ad shown once fails to show again.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public class RewardedInterstitialAd {
  private static boolean closeNextBeforeReward = false;

  private FullScreenContentCallback callback;
  private boolean shown = false;

  /**
   * For tests only: the user closes the next ad shown before it earns its reward.
   */
  public static void closeNextBeforeReward() {
    closeNextBeforeReward = true;
  }

  public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback loadCallback) {
    MobileAds.load(context, adUnitId, () -> loadCallback.onAdLoaded(new RewardedInterstitialAd()), loadCallback::onAdFailedToLoad);
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
    if (shown) {
      MobileAds.post(() -> callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown")));
      return;
    }
    shown = true;
    boolean rewarded = !closeNextBeforeReward;
    closeNextBeforeReward = false;
    MobileAds.post(() -> {
      callback.onAdShowedFullScreenContent();
      // The reward is always type "reward" with amount 1 here, while the real SDK gives what the
      // ad unit is set to reward.
      if (rewarded) rewardListener.onUserEarnedReward(new RewardItem("reward", 1));
      callback.onAdDismissedFullScreenContent();
    });
  }
}
