// Stand-in for the Google Mobile Ads SDK's MobileAds, which has no ad network to reach here. Its own
// rule for every load: with no active network it fails with a network error, a request whose ad
// unit id is empty is invalid, any other fills; answers come on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class MobileAds {

  /**
   * This stub does nothing, while the real SDK initializes itself and its adapters.
   */
  public static void initialize(Context context) {
  }

  public static void load(Context context, String adUnitId, Runnable filled, Consumer<LoadAdError> failed) {
    NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    post(() -> {
      if (network == null || !network.isConnected()) {
        failed.accept(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error: no connection"));
      } else if (adUnitId == null || adUnitId.isEmpty()) {
        failed.accept(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: no ad unit id"));
      } else {
        filled.run();
      }
    });
  }

  public static void post(Runnable task) {
    new Handler(Looper.getMainLooper()).post(task);
  }
}
