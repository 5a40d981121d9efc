/*
 * Coordinates three ad formats, a small banner, a fullscreen interstitial and a rewarded video,
 * each with an EAdStatus that moves from UNINITIALIZED to LOADING to READY to SHOWING and back to
 * UNINITIALIZED when the ad closes, or to ERROR when a load fails. setAvailability switches the
 * banner on or off, and banner and fullscreen calls also require GRANTED, while the video path
 * checks only the adapter and its own status. Adapter callbacks flow into the load and close
 * handlers, which update the status before notifying callers. Banner visibility changes are posted
 * to the container.
 */
package com.dorrolix.sniper.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dorrolix.sniper.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Front end that tracks a status per format, queues callers while a load is pending and forwards
 * work to the adapter. selectAdAggregator must run before any load or show, since adapter starts
 * null; a video preload before it answers NO_AD_AVAILABLE.
 */
public class AdManager {
  private static final Logger logger = Logger.getLogger(AdManager.class.getName());

  /**
   * Only used to construct the adapter in selectAdAggregator.
   */
  private Activity activity;
  private IAdAdapter adapter;
  private ViewGroup bannerContainer;
  /**
   * Starts UNINITIALIZED, so banner and fullscreen requests answer NO_AD_AVAILABLE until
   * setAvailability grants them.
   */
  private EAdAvailability availability = EAdAvailability.UNINITIALIZED;
  private String language = "en";

  private EAdStatus bannerStatus = EAdStatus.UNINITIALIZED;
  private ArrayList<Callback<EAdCallbackResult>> bannerCallbacks = new ArrayList<>();
  private ArrayList bannerListeners = new ArrayList<>();

  private EAdStatus fullscreenStatus = EAdStatus.UNINITIALIZED;
  /**
   * Callers waiting on the pending fullscreen load; onFullscreenLoaded answers them all and
   * empties the list.
   */
  private ArrayList<Callback<EAdCallbackResult>> fullscreenCallbacks = new ArrayList<>();

  private EAdStatus videoStatus = EAdStatus.UNINITIALIZED;
  /**
   * Callers waiting on the pending rewarded load; onVideoLoaded answers them all and empties the
   * list.
   */
  private ArrayList<Callback<EAdCallbackResult>> videoCallbacks = new ArrayList<>();

  public AdManager(Activity act, ViewGroup container) {
    activity = act;
    bannerContainer = container;
  }

  /**
   * Null entries are skipped because the preload methods queue listeners as given, null included.
   * Clearing after the loop means each queued caller hears exactly one result.
   */
  private static void fireCallbacks(ArrayList<Callback<EAdCallbackResult>> callbacks, EAdCallbackResult result) {
    for (Callback<EAdCallbackResult> cb : callbacks)
      if (cb != null) cb.exec(result);
    callbacks.clear();
  }

  /**
   * Final listener of enableSmallBanner: onBannerLoadResult has just set READY, and this raises it
   * to SHOWING after attaching the view and making the container visible. On failure
   * onBannerLoadResult has already set ERROR, so a later enableSmallBanner may try again.
   */
  private void onBannerLoaded(EAdCallbackResult result) {
    if (result == EAdCallbackResult.SUCCESS) {
      adapter.addBannerToView(bannerContainer);
      showBanner();
      bannerStatus = EAdStatus.SHOWING;
    } else logger.severe("Can't load banner, seems no ad available");
  }

  private void hideContainer() {
    bannerContainer.setVisibility(View.GONE);
  }

  /**
   * Each failure requests again with depth + 1, so a chain started at depth 0 makes up to 11
   * attempts (depths 0 through 10) before the last failure reaches the listener.
   */
  private void onBannerLoadResult(Callback<EAdCallbackResult> listener, int depth, EAdCallbackResult result) {
    if (result == EAdCallbackResult.SUCCESS) {
      bannerStatus = EAdStatus.READY;
      if (listener != null) listener.exec(EAdCallbackResult.SUCCESS);
    } else {
      // retry immediately, at most 10 times
      if (depth < 10) {
        requestBanner(depth + 1, listener);
      } else if (listener != null) {
        bannerStatus = EAdStatus.ERROR;
        listener.exec(result);
      }
    }
  }

  /**
   * Used by preloadAndShowFullscreen: a successful load goes straight to showFullScreen, which
   * reports when the ad closes, while a failed load reports its result without showing anything.
   */
  private void onFullscreenPreloadResult(Callback<EAdCallbackResult> callback, EAdCallbackResult result) {
    if (result == EAdCallbackResult.SUCCESS) showFullScreen(callback);
    else if (callback != null) callback.exec(result);
  }

  /**
   * Same as onFullscreenPreloadResult, but for the rewarded video.
   */
  private void onVideoPreloadResult(Callback<EAdCallbackResult> callback, EAdCallbackResult result) {
    if (result == EAdCallbackResult.SUCCESS) showVideo(callback);
    else if (callback != null) callback.exec(result);
  }

  private void onFullscreenLoaded(EAdCallbackResult result) {
    if (result == EAdCallbackResult.SUCCESS) {
      fullscreenStatus = EAdStatus.READY;
      fireCallbacks(fullscreenCallbacks, EAdCallbackResult.SUCCESS);
    } else {
      // ERROR lets the next preloadFullscreen start a new load, since only READY, SHOWING and
      // LOADING stop one.
      fullscreenStatus = EAdStatus.ERROR;
      fireCallbacks(fullscreenCallbacks, result);
    }
  }

  private void onVideoLoaded(EAdCallbackResult result) {
    videoStatus = result == EAdCallbackResult.SUCCESS ? EAdStatus.READY : EAdStatus.ERROR;
    fireCallbacks(videoCallbacks, result);
  }

  private void showContainer() {
    bannerContainer.setVisibility(View.VISIBLE);
  }

  private void onFullscreenClosed(Callback<EAdCallbackResult> listener, EAdCallbackResult result) {
    // A shown ad is not reused: the next preload starts a new load.
    fullscreenStatus = EAdStatus.UNINITIALIZED;
    if (listener != null) listener.exec(result);
  }

  private void onVideoClosed(Callback<EAdCallbackResult> listener, EAdCallbackResult result) {
    videoStatus = EAdStatus.UNINITIALIZED;
    if (listener != null) listener.exec(result);
  }

  /**
   * Availability is checked on every attempt, so a retry chain ends with NO_AD_AVAILABLE once
   * availability is withdrawn. The lambda carries depth into the retry count.
   */
  private void requestBanner(int depth, Callback<EAdCallbackResult> listener) {
    if (availability == EAdAvailability.GRANTED) {
      bannerStatus = EAdStatus.LOADING;
      adapter.loadBanner(result -> onBannerLoadResult(listener, depth, result));
    } else if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
  }

  public void destroy() {
    if (adapter != null) adapter.destroy();
  }

  public void disableFullscreenBanner() {
    if (adapter != null) adapter.destroyBanner();
    fullscreenStatus = EAdStatus.UNINITIALIZED;
  }

  /**
   * Hides the container, frees the adapter's banner and resets the status so a later
   * enableSmallBanner loads again.
   */
  public void disableSmallBanner() {
    hideBanner();
    if (adapter != null) adapter.destroyBanner();
    bannerStatus = EAdStatus.UNINITIALIZED;
  }

  /**
   * Only UNINITIALIZED or ERROR start a load, so a call while LOADING, READY or SHOWING does
   * nothing.
   */
  public void enableSmallBanner() {
    if (availability == EAdAvailability.GRANTED)
      if (bannerStatus == EAdStatus.UNINITIALIZED || bannerStatus == EAdStatus.ERROR) {
        requestBanner(0, this::onBannerLoaded);
      }
  }

  public void hideBanner() {
    // View.post queues the visibility change on the container's UI thread, so this can be called
    // from callbacks on other threads.
    bannerContainer.post(this::hideContainer);
  }

  public void onPause() {
    if (adapter != null) adapter.onPause();
  }

  public void onResume() {
    if (adapter != null) adapter.onResume();
  }

  public void preloadAndShowFullscreen(Callback<EAdCallbackResult> callback) {
    if (availability == EAdAvailability.GRANTED) preloadFullscreen(result -> onFullscreenPreloadResult(callback, result));
    else if (callback != null) callback.exec(EAdCallbackResult.NO_AD_AVAILABLE);
  }

  /**
   * Unlike the fullscreen variant there is no availability check here; preloadVideo decides.
   */
  public void preloadAndShowVideo(Callback<EAdCallbackResult> callback) {
    preloadVideo(result -> onVideoPreloadResult(callback, result));
  }

  /**
   * A caller arriving while LOADING is only queued, and the single adapter load answers everyone
   * through onFullscreenLoaded. Example: two calls in a row from UNINITIALIZED queue two listeners
   * but call loadFullscreen once.
   */
  public void preloadFullscreen(Callback<EAdCallbackResult> listener) {
    if (availability == EAdAvailability.GRANTED)
      if (fullscreenStatus == EAdStatus.READY) {
        if (listener != null) listener.exec(EAdCallbackResult.SUCCESS);
      } else if (fullscreenStatus == EAdStatus.SHOWING) {
        if (listener != null) listener.exec(EAdCallbackResult.SHOWING_AD);
      } else {
        fullscreenCallbacks.add(listener);
        if (fullscreenStatus != EAdStatus.LOADING) {
          fullscreenStatus = EAdStatus.LOADING;
          adapter.loadFullscreen(this::onFullscreenLoaded);
        }
      }
    else if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
  }

  /**
   * Same queueing as preloadFullscreen, but availability is not consulted; a null adapter is the
   * only check besides the status.
   */
  public void preloadVideo(Callback<EAdCallbackResult> listener) {
    if (videoStatus == EAdStatus.READY) {
      if (listener != null) listener.exec(EAdCallbackResult.SUCCESS);
    } else if (videoStatus == EAdStatus.SHOWING) {
      if (listener != null) listener.exec(EAdCallbackResult.SHOWING_AD);
    } else if (adapter == null) {
      if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
    } else {
      videoCallbacks.add(listener);
      if (videoStatus != EAdStatus.LOADING) {
        videoStatus = EAdStatus.LOADING;
        adapter.loadRewarded(this::onVideoLoaded);
      }
    }
  }

  /**
   * Only the PUBLISHER case reads params, taking its "banner" and "fullscreen" entries;
   * UNINITIALIZED lands in the default branch and throws IllegalArgumentException.
   */
  public void selectAdAggregator(EAdType type, HashMap<String, String> params) {
    switch (type) {
      case GOOGLE:
        adapter = new GAdAdapter(activity);
        break;
      case PUBLISHER:
        adapter = new AdPublisherAdapter(activity, params.get("banner"), params.get("fullscreen"));
        break;
      case AD_COLONY:
        adapter = new AdColonyAdapter(activity);
        break;
      default:
        throw new IllegalArgumentException("Unsupported aggregator type");
    }
  }

  public void setAvailability(EAdAvailability availability) {
    // An unchanged value returns early, so a repeated grant does not restart the banner.
    if (this.availability == availability) return;
    this.availability = availability;
    if (availability == EAdAvailability.GRANTED) {
      enableSmallBanner();
    } else {
      disableSmallBanner();
      disableFullscreenBanner();
    }
  }

  public void setGDPR(boolean isSubjectToGDPR, boolean canShowPersonalizedAds) {
    if (adapter != null) adapter.setGDPR(isSubjectToGDPR, canShowPersonalizedAds);
  }

  public void setLanguage(String language) {
    this.language = language;
    // Also tries to start the banner, which does nothing unless availability is GRANTED and the
    // banner is idle or failed.
    enableSmallBanner();
  }

  /**
   * Only makes the container visible; it neither loads nor attaches a banner.
   */
  public void showBanner() {
    if (availability == EAdAvailability.GRANTED)
      bannerContainer.post(this::showContainer);
  }

  /**
   * Requires READY; a load still in progress answers NO_AD_AVAILABLE rather than waiting, while
   * preloadAndShowFullscreen waits for the load first.
   */
  public void showFullScreen(Callback<EAdCallbackResult> listener) {
    if (availability == EAdAvailability.GRANTED) {
      if (fullscreenStatus == EAdStatus.READY) {
        fullscreenStatus = EAdStatus.SHOWING;
        adapter.showFullscreen(result -> onFullscreenClosed(listener, result));
      } else if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
    } else if (listener != null) listener.exec(EAdCallbackResult.NO_AD_AVAILABLE);
  }

  /**
   * A call during playback gets SHOWING_AD; every other state that is not READY gets
   * NO_AD_AVAILABLE.
   */
  public void showVideo(Callback<EAdCallbackResult> listener) {
    if (videoStatus == EAdStatus.READY) {
      videoStatus = EAdStatus.SHOWING;
      adapter.showRewarded(result -> onVideoClosed(listener, result));
    } else if (listener != null)
      listener.exec(videoStatus == EAdStatus.SHOWING ? EAdCallbackResult.SHOWING_AD : EAdCallbackResult.NO_AD_AVAILABLE);
  }
}
