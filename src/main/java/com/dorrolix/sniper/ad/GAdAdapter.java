/*
 * Wraps the Google Mobile Ads SDK for banner, interstitial and rewarded-interstitial ads behind
 * IAdAdapter, reporting each outcome as an EAdCallbackResult. Every public load, show and banner
 * method first checks for the UI thread; off it, the call reposts itself through runOnUiThread and
 * returns, so SDK and view work run on the UI thread. Loaded fullscreen and rewarded ads are
 * cached in fields: a load answers SUCCESS at once while an ad is cached, and showing, failing or
 * rewarding clears the cache, so the next show needs a new load. The banner follows loadBanner,
 * then addBannerToView, then removeBannerFromView or destroyBanner.
 */
package com.dorrolix.sniper.ad;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.dorrolix.sniper.Callback;
import com.dorrolix.sniper.R;
import com.dorrolix.sniper.Utils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import java.util.Locale;
import java.util.logging.Logger;

class GAdAdapter extends AdListener implements IAdAdapter {

	/**
	 * Created by each loadBanner call; null before the first load and after destroyBanner, in
	 * which case addBannerToView returns false.
	 */
	private AdView bannerView = null;
	/**
	 * Loaded interstitial waiting to be shown; non-null makes loadFullscreen answer SUCCESS
	 * without a request, and it is cleared once shown or failed to show.
	 */
	private InterstitialAd interstitialAd = null;
	/**
	 * Loaded rewarded ad, cached and cleared on the same pattern as interstitialAd, plus cleared
	 * on reward or dismissal.
	 */
	private RewardedInterstitialAd rewardedAd = null;
	private Activity activity;
	/**
	 * Callback of the latest loadBanner call, read by BannerAdListener when events arrive; it is
	 * cleared after the first successful load but kept after a failure.
	 */
	private Callback<EAdCallbackResult> bannerCallback = null;

	private static final Logger logger = Logger.getLogger(GAdAdapter.class.getName());

	/**
	 * The activity given here is used for SDK initialization, every ad view and load, the ad unit
	 * ID strings and every runOnUiThread hop.
	 */
	GAdAdapter(Activity _activity) {
		activity = _activity;
		// Initialize the Google Mobile Ads SDK.
		MobileAds.initialize(activity);
	}

	/**
	 * This and the next four interface hooks have empty bodies, so language, lifecycle and consent
	 * calls change nothing in this adapter.
	 */
	@Override
	public void setLanguage(String language) {

	}

	@Override
	public void destroy() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void setGDPR(boolean isSubjectToGDPR, boolean canShowPersonalizedAds) {
	}

	/**
	 * Maps an SDK error code to a two-element {name, description} array; any code outside the four
	 * listed falls to UNKNOWN, so the array always has both entries for the log line.
	 */
	private String[] getErrorInfo(int errorId) {
		final String[] info;
		switch (errorId) {

			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				info = new String[]{"ERROR_CODE_INTERNAL_ERROR", "Something happened internally; for instance, " +
						"an invalid response was received from the ad server."};
				break;

			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				info = new String[]{"ERROR_CODE_INVALID_REQUEST", "The ad request was invalid; for instance, the " +
						"ad unit ID was incorrect."};
				break;

			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				info = new String[]{"ERROR_CODE_NETWORK_ERROR", "The ad request was unsuccessful due to " +
						"network connectivity."};
				break;

			case AdRequest.ERROR_CODE_NO_FILL:
				info = new String[]{"ERROR_CODE_NO_FILL", "The ad request was successful, but no ad was " +
						"returned due to lack of ad inventory."};
				break;

			default:
				info = new String[]{"UNKNOWN", "Unknown error, no description"};
				break;
		}

		return info;
	}

	@Override
	public void loadBanner(Callback<EAdCallbackResult> adCallback) {
		if (Utils.isMainThread()) {
			// Stored before loadAd so the listener can report to it when the load finishes.
			bannerCallback = adCallback;

			// A fresh AdView replaces bannerView on every call.
			bannerView = new AdView(activity);
			bannerView.setAdSize(AdSize.SMART_BANNER);
			bannerView.setAdUnitId(activity.getString(R.string.BANNER_AD_UNIT_ID));
			bannerView.setAdListener(new BannerAdListener());
			AdRequest adRequest = new AdRequest.Builder().build();
			bannerView.loadAd(adRequest);
		} else {
			// Re-enters loadBanner on the UI thread, where the first branch then runs.
			activity.runOnUiThread(() -> loadBannerOnUiThread(adCallback));
		}
	}

	private class BannerAdListener extends AdListener {
		@Override
		public void onAdFailedToLoad(@NonNull LoadAdError error) {
			// For example, a no-fill code logs ERROR_CODE_NO_FILL with its description.
			String[] errorInfo = getErrorInfo(error.getCode());
			logger.severe(String.format(Locale.ENGLISH, "onAdFailedToLoad error: %d#%s. %s", error.getCode(), errorInfo[0], errorInfo[1]));
			if (bannerCallback != null) {
				bannerCallback.exec(EAdCallbackResult.ERROR);
			}
		}

		@Override
		public void onAdLoaded() {
			logger.severe("onAdLoaded");

			if (bannerCallback != null) {
				bannerCallback.exec(EAdCallbackResult.SUCCESS);
			}
			// Cleared so a later onAdLoaded on the same view, such as a refresh, does not call the
			// caller again.
			bannerCallback = null;
		}
	}

	/**
	 * Exists only as the runOnUiThread target; it calls the public method again, now on the UI
	 * thread.
	 */
	private void loadBannerOnUiThread(Callback<EAdCallbackResult> adCallback) {
		loadBanner(adCallback);
	}

	@Override
	public void loadFullscreen(Callback<EAdCallbackResult> adCallback) {
		if (!Utils.isMainThread()) {
			activity.runOnUiThread(() -> loadFullscreenOnUiThread(adCallback));
		} else {
			if (interstitialAd != null) {
				// Called with no null check, so callers must pass a non-null callback when an ad
				// may be cached.
				adCallback.exec(EAdCallbackResult.SUCCESS);
			} else {
				AdRequest adRequest = new AdRequest.Builder().build();
				// Loads asynchronously; calls made before a load finishes each start their own
				// request, and the ad stored by whichever finishes last is kept.
				InterstitialAd.load(activity, activity.getString(R.string.INTERSTITIAL_AD_UNIT_ID), adRequest, new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd ad) {
						logger.fine("onAdLoaded interstitialAd");
						// Cached before the callback runs so a show started from inside the
						// callback finds the ad.
						interstitialAd = ad;
						if (adCallback != null) {
							adCallback.exec(EAdCallbackResult.SUCCESS);
						}
						super.onAdLoaded(ad);
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						logger.severe("onAdFailedToLoad interstitialAd: #" + loadAdError.getCode());
						if (adCallback != null) {
							adCallback.exec(EAdCallbackResult.ERROR);
						}
						super.onAdFailedToLoad(loadAdError);
					}
				});
			}
		}
	}

	private void loadFullscreenOnUiThread(Callback<EAdCallbackResult> adCallback) {
		loadFullscreen(adCallback);
	}

	@Override
	public void loadRewarded(Callback<EAdCallbackResult> adCallback) {
		if (!Utils.isMainThread()) {
			activity.runOnUiThread(() -> loadRewardedOnUiThread(adCallback));
		} else {
			if (rewardedAd != null) {
				// Same rule as loadFullscreen: the callback must be non-null when a rewarded ad is
				// cached.
				adCallback.exec(EAdCallbackResult.SUCCESS);
			} else {
				AdRequest adRequest = new AdRequest.Builder().build();
				RewardedInterstitialAd.load(activity, activity.getString(R.string.REWARDED_AD_UNIT_ID), adRequest, new RewardedInterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
						logger.fine("onRewardedVideoAdLoaded");
						rewardedAd = ad;
						if (adCallback != null) {
							adCallback.exec(EAdCallbackResult.SUCCESS);
						}
						super.onAdLoaded(ad);
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						logger.severe("Can't load rewarded video clip error #" + loadAdError.getCode() + ": " + loadAdError.getMessage());
						if (adCallback != null) {
							adCallback.exec(EAdCallbackResult.ERROR);
						}
						super.onAdFailedToLoad(loadAdError);
					}
				});
			}
		}
	}

	private void loadRewardedOnUiThread(Callback<EAdCallbackResult> adCallback) {
		loadRewarded(adCallback);
	}

	@Override
	public void showFullscreen(Callback<EAdCallbackResult> adCallback) {
		if (!Utils.isMainThread()) {
			activity.runOnUiThread(() -> showFullscreenOnUiThread(adCallback));
		} else {
			if (interstitialAd == null) {
				// Nothing is loaded here; the caller must call loadFullscreen first, and the
				// callback must be non-null.
				adCallback.exec(EAdCallbackResult.NO_AD_AVAILABLE);
			} else {
				// Set before show so every show event reaches this callback.
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

					@Override
					public void onAdShowedFullScreenContent() {
						// Called when fullscreen content is shown.
						logger.fine("onAdShowedFullScreenContent interstitialAd");
						// Cleared at display so the same ad is never shown twice; SUCCESS means
						// displayed, not closed.
						interstitialAd = null;
						if (adCallback != null) {
							adCallback.exec(EAdCallbackResult.SUCCESS);
						}
						super.onAdShowedFullScreenContent();
					}

					@Override
					public void onAdDismissedFullScreenContent() {
						// Called when fullscreen content is dismissed.
						logger.fine("onAdDismissedFullScreenContent interstitialAd");
						// Closing is only logged; the caller already heard SUCCESS when the ad
						// appeared.
						super.onAdDismissedFullScreenContent();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						// Called when fullscreen content failed to show.
						logger.severe("onAdFailedToShowFullScreenContent interstitialAd: #" + adError.getCode());
						interstitialAd = null;
						if (adCallback != null) {
							adCallback.exec(EAdCallbackResult.ERROR);
						}
						super.onAdFailedToShowFullScreenContent(adError);
					}
				});
				interstitialAd.show(activity);
			}
		}
	}

	private void showFullscreenOnUiThread(Callback<EAdCallbackResult> adCallback) {
		showFullscreen(adCallback);
	}

	@Override
	public void showRewarded(Callback<EAdCallbackResult> adCallback) {
		if (!Utils.isMainThread()) {
			activity.runOnUiThread(() -> showRewardedOnUiThread(adCallback));
		} else {
			if (rewardedAd == null) {
				adCallback.exec(EAdCallbackResult.NO_AD_AVAILABLE);
			} else {
				rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

					@Override
					public void onAdDismissedFullScreenContent() {
						logger.fine("onAdDismissedFullScreenContent");
						// Closed before the reward: the used ad is dropped and the caller hears USER_CANCELED.
						if (rewardedAd != null && adCallback != null) {
							adCallback.exec(EAdCallbackResult.USER_CANCELED);
						}
						// Cleared after the check so a reward is told apart: onUserEarnedReward
						// has already nulled the field, so a later dismissal sends nothing and the
						// caller hears only SUCCESS.
						rewardedAd = null;
						super.onAdDismissedFullScreenContent();
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						logger.fine("onAdFailedToShowFullScreenContent");
						if (adCallback != null) {
							adCallback.exec(EAdCallbackResult.ERROR);
						}
						rewardedAd = null;
						super.onAdFailedToShowFullScreenContent(adError);
					}

					@Override
					public void onAdShowedFullScreenContent() {
						// Display alone does not notify the caller; the outcome arrives on reward,
						// dismissal or failure.
						logger.fine("onAdShowedFullScreenContent");
						super.onAdShowedFullScreenContent();
					}

				});
				// SUCCESS is sent only when the reward is earned; dismissal before it sends USER_CANCELED.
				rewardedAd.show(activity, new OnUserEarnedRewardListener() {
					@Override
					public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
						logger.fine("onRewarded! currency: " + rewardItem.getType() + "  amount: " + rewardItem.getAmount());
						if (adCallback != null) {
							adCallback.exec(EAdCallbackResult.SUCCESS);
						}
						// Nulling here suppresses the USER_CANCELED report in
						// onAdDismissedFullScreenContent.
						rewardedAd = null;
					}
				});
			}
		}
	}

	private void showRewardedOnUiThread(Callback<EAdCallbackResult> adCallback) {
		showRewarded(adCallback);
	}

	@Override
	public boolean addBannerToView(ViewGroup layout) {

		// Returns true even when the add is deferred to the UI thread, so true means scheduled,
		// not yet attached.
		if (bannerView != null && layout != null) {
			if (Utils.isMainThread()) {
				FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				// Bottom-centre gravity takes effect when the parent is a FrameLayout.
				bannerLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				// Android rejects a view that already has a parent, so removeBannerFromView must
				// run before adding the banner to another layout.
				layout.addView(bannerView, bannerLayoutParams);
			} else {
				activity.runOnUiThread(() -> addBannerOnUiThread(layout));
			}
			return true;
		} else {
			return false;
		}
	}

	private void addBannerOnUiThread(ViewGroup layout) {
		addBannerToView(layout);
	}

	public void removeBannerFromView() {
		// Does nothing when there is no banner or it is not attached; the reposted call checks
		// both again on the UI thread.
		if (bannerView != null && bannerView.getParent() != null) {
			if (Utils.isMainThread()) {
				ViewGroup parent = (ViewGroup) bannerView.getParent();
				parent.removeView(bannerView);
			} else {
				activity.runOnUiThread(this::removeBannerFromView);
			}
		}
	}

	public void destroyBanner() {

		if (Utils.isMainThread()) {
			// Detaching first, then destroying and nulling, leaves no parent holding a destroyed
			// view; addBannerToView returns false until the next loadBanner.
			removeBannerFromView();
			if (bannerView != null) {
				bannerView.destroy();
			}
			bannerView = null;
		} else {
			activity.runOnUiThread(this::destroyBanner);
		}
	}
}
