/*
 * Connects the AdColony SDK to the IAdAdapter contract. The constructor configures the SDK with an
 * app ID and three zone IDs and installs an SDK-wide reward listener. The load methods request a
 * banner view or interstitials for the fullscreen and rewarded zones and keep each filled result
 * in a field, and the show methods play a kept ad and report through the caller's callback. A
 * non-null field stands for "ready", so a load while it is set answers SUCCESS at once without a
 * new request. Rewarded playback reports through rewardedCallback, which showRewarded stores and
 * the reward listener consumes and clears.
 */
package com.dorrolix.sniper.ad;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.dorrolix.sniper.Callback;

import java.util.logging.Logger;

public class AdColonyAdapter implements IAdAdapter {
  private static final Logger logger = Logger.getLogger(AdColonyAdapter.class.getName());

  /**
   * Filled interstitials held between load and show; null means nothing is kept. The fullscreen
   * one is cleared on close, the rewarded one once its reward arrives.
   */
  private AdColonyInterstitial fullscreenAd, rewardedAd;
  private AdColonyAdView bannerView;
  /**
   * Set by showRewarded and read by the reward listener, because the reward arrives through the
   * SDK-wide listener installed in the constructor, not through the interstitial's own listener.
   */
  private Callback<EAdCallbackResult> rewardedCallback;

  AdColonyAdapter(Activity activity) {
    // The three zone strings registered here are the ones loadBanner, loadFullscreen and
    // loadRewarded request later.
    AdColony.configure(activity, "YOUR_ADCOLONY_APP_ID", "YOUR_BANNER_ZONE_ID", "YOUR_FULLSCREEN_ZONE_ID", "YOUR_REWARDED_ZONE_ID");

    AdColony.setRewardListener(reward -> {
      // Any reward without success is reported as USER_CANCELED rather than ERROR.
      EAdCallbackResult result = reward.success() ? EAdCallbackResult.SUCCESS : EAdCallbackResult.USER_CANCELED;
      if (rewardedCallback != null) rewardedCallback.exec(result);
      // Clearing the callback and the kept ad makes the next showRewarded answer NO_AD_AVAILABLE
      // until loadRewarded fills rewardedAd again.
      rewardedCallback = null;
      rewardedAd.destroy();
      rewardedAd = null;
    });
  }

  @Override
  public boolean addBannerToView(ViewGroup container) {
    if (bannerView != null) {
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
      container.addView(bannerView, params);
      return true;
    }

    return false;
  }

  @Override
  public void destroyBanner() {
    // Detaches first so the destroyed view is not left inside its container.
    removeBannerFromView();
    if (bannerView != null) bannerView.destroy();
    bannerView = null;
  }

  @Override
  public void destroy() {
  }

  @Override
  public void loadBanner(Callback<EAdCallbackResult> listener) {
    // A banner already held counts as loaded, so no second request is made.
    if (bannerView != null) {
      if (listener != null) listener.exec(EAdCallbackResult.SUCCESS);
    } else
      AdColony.requestAdView("YOUR_BANNER_ZONE_ID", new AdColonyAdViewListener() {
        @Override
        public void onRequestFilled(AdColonyAdView ad) {
          bannerView = ad;
          if (listener != null) listener.exec(EAdCallbackResult.SUCCESS);
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
          super.onRequestNotFilled(zone);
          if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
        }
      }, AdColonyAdSize.BANNER);
  }

  @Override
  public void loadFullscreen(Callback<EAdCallbackResult> listener) {
    if (fullscreenAd != null) {
      if (listener != null) listener.exec(EAdCallbackResult.SUCCESS);
    } else {
      // A false return means the request was not started, so the listener gets ERROR instead of
      // waiting for a fill or no-fill callback.
      if (!AdColony.requestInterstitial("YOUR_FULLSCREEN_ZONE_ID",
          new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
              fullscreenAd = ad;
              if (listener != null) listener.exec(EAdCallbackResult.SUCCESS);
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
              super.onRequestNotFilled(zone);
              logger.severe("Can't load fullscreen banner.");
              if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
            }
          })) {
        if (listener != null) listener.exec(EAdCallbackResult.ERROR);
      }
    }
  }

  @Override
  public void loadRewarded(Callback<EAdCallbackResult> listener) {
    if (rewardedAd != null) {
      if (listener != null) listener.exec(EAdCallbackResult.SUCCESS);
    } else {
      // Same pattern as loadFullscreen, but for the rewarded zone, filling rewardedAd.
      if (!AdColony.requestInterstitial("YOUR_REWARDED_ZONE_ID",
          new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
              rewardedAd = ad;
              if (listener != null) listener.exec(EAdCallbackResult.SUCCESS);
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
              super.onRequestNotFilled(zone);
              logger.severe("Can't load rewarded AD :(");
              if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
            }
          })) {
        if (listener != null) listener.exec(EAdCallbackResult.ERROR);
      }
    }
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void removeBannerFromView() {
    // Only acts while the banner is attached; the parent is cast to ViewGroup, the type
    // addBannerToView put it in.
    if (bannerView != null && bannerView.getParent() != null) {
      ViewGroup container = (ViewGroup) bannerView.getParent();
      container.removeView(bannerView);
    }
  }

  @Override
  public void setGDPR(boolean isSubjectToGDPR, boolean canShowPersonalizedAds) {
    // Reapplies the current options with the framework always marked required. The consent string
    // is "1" when canShowPersonalizedAds is true, else "0".
    AdColonyAppOptions appOptions = AdColony.getAppOptions();
    appOptions
        .setPrivacyFrameworkRequired("GDPR", true)
        .setPrivacyConsentString("GDPR", canShowPersonalizedAds ? "1" : "0");
    AdColony.setAppOptions(appOptions);
  }

  @Override
  public void setLanguage(String lang) {
  }

  @Override
  public void showFullscreen(Callback<EAdCallbackResult> listener) {
    if (fullscreenAd == null) {
      if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
    } else {
      // The listener is replaced before show so the close event reaches this caller;
      // onRequestFilled is left empty since the ad is already filled.
      fullscreenAd.setListener(new AdColonyInterstitialListener() {
        @Override
        public void onClosed(AdColonyInterstitial ad) {
          super.onClosed(ad);
          // The ad is spent, so the next loadFullscreen asks for a fresh one.
          fullscreenAd = null;
          // Closing always reports SUCCESS, so the caller cannot tell a watched ad from a skipped
          // one here.
          if (listener != null) listener.exec(EAdCallbackResult.SUCCESS);
        }

        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
        }
      });
      fullscreenAd.show();
    }
  }

  @Override
  public void showRewarded(Callback<EAdCallbackResult> listener) {
    if (rewardedAd == null) {
      if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
    } else {
      // The result comes later through the reward listener set up in the constructor, not from
      // show itself.
      rewardedCallback = listener;
      rewardedAd.show();
    }
  }
}
