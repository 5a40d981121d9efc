/*
 * Declares the ad operations the app calls: lifecycle, language and consent hooks, load and show
 * for banner, fullscreen and rewarded ads with results delivered through EAdCallbackResult
 * callbacks, and attaching, detaching and destroying the banner view.
 */
package com.dorrolix.sniper.ad;

import android.view.ViewGroup;

import com.dorrolix.sniper.Callback;

public interface IAdAdapter {

	void setLanguage(String language);
	void destroy();
	void onResume();
	void onPause();
	void setGDPR(boolean isSubjectToGDPR, boolean canShowPersonalizedAds);

	void loadBanner(Callback<EAdCallbackResult> adCallback);

	void loadFullscreen(Callback<EAdCallbackResult> adCallback);

	void loadRewarded(Callback<EAdCallbackResult> adCallback);

	void showFullscreen(Callback<EAdCallbackResult> adCallback);

	void showRewarded(Callback<EAdCallbackResult> adCallback);

	boolean addBannerToView(ViewGroup layout);
	void removeBannerFromView();
	void destroyBanner();
}
