// Stand-in for the Google Mobile Ads SDK's banner AdView: a plain view that loads by MobileAds' rule.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
  private String adUnitId;
  private AdListener listener;

  public AdView(Context context) {
    super(context);
  }

  /**
   * The size is ignored here, while the real AdView needs a size before loadAd.
   */
  public void setAdSize(AdSize size) {
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    // A destroyed banner hears nothing more.
    MobileAds.load(getContext(), adUnitId, () -> {
      if (listener != null) listener.onAdLoaded();
    }, error -> {
      if (listener != null) listener.onAdFailedToLoad(error);
    });
  }

  public void destroy() {
    listener = null;
  }
}
