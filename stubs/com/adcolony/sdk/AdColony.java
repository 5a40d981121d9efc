// Stand-in for the AdColony SDK, which has no ad network to reach here. A request for a zone given
// to configure fills, any other is not filled; answers come on the main thread.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
  /**
   * The zone settings that the AdColony dashboard holds: which zones reward the user.
   */
  static final Set<String> REWARDED_ZONES = new HashSet<>(Arrays.asList("YOUR_REWARDED_ZONE_ID"));

  private static Activity activity;
  private static final Set<String> zones = new HashSet<>();
  private static AdColonyRewardListener rewardListener;
  private static AdColonyAppOptions appOptions = new AdColonyAppOptions();

  /**
   * This stub ignores appId and always returns true, while the real SDK returns false when
   * configuration fails.
   */
  public static boolean configure(Activity activity, String appId, String... zoneIds) {
    AdColony.activity = activity;
    zones.clear();
    zones.addAll(Arrays.asList(zoneIds));
    return true;
  }

  public static void setRewardListener(AdColonyRewardListener listener) {
    rewardListener = listener;
  }

  /**
   * The size is ignored here.
   */
  public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
    post(() -> {
      if (zones.contains(zoneId)) {
        listener.onRequestFilled(new AdColonyAdView(activity));
      } else {
        listener.onRequestNotFilled(new AdColonyZone());
      }
    });
    return true;
  }

  public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
    post(() -> {
      if (zones.contains(zoneId)) {
        listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
      } else {
        listener.onRequestNotFilled(new AdColonyZone());
      }
    });
    return true;
  }

  public static AdColonyAppOptions getAppOptions() {
    return appOptions;
  }

  public static boolean setAppOptions(AdColonyAppOptions options) {
    appOptions = options;
    return true;
  }

  static AdColonyRewardListener getRewardListener() {
    return rewardListener;
  }

  static void post(Runnable task) {
    new Handler(Looper.getMainLooper()).post(task);
  }
}
