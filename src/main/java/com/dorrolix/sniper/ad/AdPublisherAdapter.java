/*
 * Implements IAdAdapter for the PUBLISHER type, keeping the banner and fullscreen unit IDs taken
 * from AdManager's params. Only the rewarded methods answer callers, both with NO_AD_AVAILABLE;
 * the banner and fullscreen methods return without calling their listener, and addBannerToView
 * reports false.
 */
package com.dorrolix.sniper.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.dorrolix.sniper.Callback;

import java.util.logging.Logger;

class AdPublisherAdapter implements IAdAdapter {
  private static Logger logger = Logger.getLogger(AdPublisherAdapter.class.getName());

  private Activity activity;
  private Callback bannerCallback = null, fullscreenCallback = null, rewardedCallback = null;
  private String bannerUnitId, fullscreenUnitId;

  AdPublisherAdapter(Activity activity, String bannerId, String fullscreenId) {
    this.activity = activity;
    bannerUnitId = bannerId;
    fullscreenUnitId = fullscreenId;
  }

  private void releaseResources() {
  }

  @Override
  public boolean addBannerToView(ViewGroup container) {
    // False tells callers no banner view was attached.
    return false;
  }

  @Override
  public void destroyBanner() {
  }

  @Override
  public void removeBannerFromView() {
  }

  @Override
  public void setGDPR(boolean isSubjectToGDPR, boolean canShowPersonalizedAds) {
  }

  @Override
  public void destroy() {
    destroyBanner();
    releaseResources();
  }

  @Override
  public void loadBanner(Callback<EAdCallbackResult> listener) {
  }

  @Override
  public void loadFullscreen(Callback<EAdCallbackResult> listener) {
  }

  @Override
  public void loadRewarded(Callback<EAdCallbackResult> listener) {
    // Answering at once moves AdManager's video status from LOADING to ERROR in onVideoLoaded and
    // releases every queued caller.
    if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void setLanguage(String lang) {
  }

  @Override
  public void showFullscreen(Callback<EAdCallbackResult> listener) {
  }

  @Override
  public void showRewarded(Callback<EAdCallbackResult> listener) {
    if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
  }
}
