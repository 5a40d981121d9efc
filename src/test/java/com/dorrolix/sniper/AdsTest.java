/*
 * Robolectric tests of the ad flow, driven both through the page bridge and through AdManager
 * directly. Most tests start MainActivity with Page.start and send login_callback events that
 * carry a country and an ad-suppression flag. They then check the banner container, the preloader
 * and the scripts sent back to the page. The last two tests replace AdManager's private adapter
 * with a proxy that records calls and holds load callbacks, so the test decides when and how each
 * load ends.
 */
package com.dorrolix.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adcolony.sdk.AdColonyAdView;
import com.dorrolix.sniper.ad.AdManager;
import com.dorrolix.sniper.ad.EAdAvailability;
import com.dorrolix.sniper.ad.EAdCallbackResult;
import com.dorrolix.sniper.ad.EAdType;
import com.dorrolix.sniper.ad.IAdAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  /**
   * DE is in the GDPR set and ads are not suppressed, so this login both marks the user as
   * European and lets ads load.
   */
  private static final String LOGIN_WITH_ADS = "{\"type\": \"login_callback\", \"data\": {\"country\": \"DE\", \"isAdSuppressed\": false}}";

  /**
   * Returns the newest script the app sent to the page, and throws an index error if none was
   * sent.
   */
  private static String last() {
    List<String> scripts = Page.scripts();
    return scripts.get(scripts.size() - 1);
  }

  private static ViewGroup banners(MainActivity activity) {
    return activity.findViewById(R.id.activity_mainweb_top);
  }

  private static int visibility(MainActivity activity, int id) {
    return activity.findViewById(id).getVisibility();
  }

  @Test
  public void adFreeLoginDeniesAdsAndRevealsPage() throws Exception {
    MainActivity activity = Page.start();
    // A suppressed login from a country outside the set refuses ads, so a later preload is
    // answered at once with an error string instead of loading.
    Page.send(activity, "{\"type\": \"login_callback\", \"data\": {\"country\": \"US\", \"isAdSuppressed\": true}}");
    assertEquals(View.GONE, visibility(activity, R.id.activity_mainweb_preloader_fl));
    assertEquals(View.GONE, banners(activity).getVisibility());
    assertEquals("widget.viewBecomeVisible();", last());
    Page.send(activity, "{\"type\": \"ad_video_preload\"}");
    assertEquals("widget.videoAdResultCallback(\"No ad available\");", last());
  }

  @Test
  public void loginWithAdsShowsGoogleBannerAndRevealsPageTwoSecondsLater() throws Exception {
    MainActivity activity = Page.start();
    // The handler writes the logging thread's id here; a one-element array lets the anonymous
    // handler change a captured value.
    long[] fetchThread = {0};
    Logger http = Logger.getLogger(HttpGetRequest.class.getName());
    http.setLevel(Level.ALL);
    http.addHandler(new StreamHandler() {
      @Override
      public synchronized void publish(LogRecord record) {
        fetchThread[0] = record.getLongThreadID();
      }
    });
    Page.exec(activity, LOGIN_WITH_ADS);
    // Page.exec has joined the new threads, so the HTTP fetch has already logged. A nonzero id
    // that differs from the test thread's id shows the fetch ran on another thread.
    assertTrue(fetchThread[0] != 0 && fetchThread[0] != Thread.currentThread().getId());
    // After one second of main-looper time the banner is up but the preloader is still shown; it
    // goes only after two more seconds, when the page is told it became visible.
    Page.idle(1);
    assertTrue(activity.getGdprAdapter().isEuropean());
    assertTrue(banners(activity).getChildAt(0) instanceof AdView);
    assertEquals(View.VISIBLE, banners(activity).getVisibility());
    assertEquals(View.VISIBLE, visibility(activity, R.id.activity_mainweb_preloader_fl));
    Page.idle(2);
    assertEquals(View.GONE, visibility(activity, R.id.activity_mainweb_preloader_fl));
    assertEquals("widget.viewBecomeVisible();", last());
  }

  @Test
  public void fourthStartShowsInterstitialSevenSecondsAfterLogin() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Sets the start counter to 3, so Page.start counts this run as the fourth start, which is the
    // one that gets a fullscreen ad.
    app.getSharedPreferences(app.getString(R.string.pkey), Context.MODE_PRIVATE).edit().putInt("amount_of_starts", 3).commit();
    MainActivity activity = Page.start();
    List<String> log = Page.log("com.dorrolix.sniper.ad.GAdAdapter");
    Page.exec(activity, LOGIN_WITH_ADS);
    // Six seconds after login the interstitial has not shown yet; after two more seconds, eight in
    // total, it has.
    Page.idle(6);
    assertFalse(log.contains("onAdShowedFullScreenContent interstitialAd"));
    Page.idle(2);
    assertTrue(log.toString(), log.contains("onAdLoaded interstitialAd") && log.contains("onAdShowedFullScreenContent interstitialAd"));
  }

  @Test
  public void adHideAndBillingAnswerRemoveTheBanner() throws Exception {
    // Both event types must remove the banner. Each round starts a new activity, so the banner
    // count starts at one.
    for (String type : new String[] {"ad_hide", "billing_handleAnswer"}) {
      MainActivity activity = Page.start();
      Page.send(activity, LOGIN_WITH_ADS);
      assertEquals(1, banners(activity).getChildCount());
      Page.send(activity, "{\"type\": \"" + type + "\"}");
      assertEquals(View.GONE, banners(activity).getVisibility());
      assertEquals(0, banners(activity).getChildCount());
    }
  }

  @Test
  public void rewardedVideoPreloadsThenRewards() throws Exception {
    MainActivity activity = Page.start();
    Page.send(activity, LOGIN_WITH_ADS);
    Page.send(activity, "{\"type\": \"ad_video_preload\"}");
    // A successful preload answers with no error and false. The show that follows adds two
    // answers, false and then true, as the two scripts after the before index show.
    assertEquals("widget.videoAdResultCallback(null, false);", last());
    int before = Page.scripts().size();
    Page.send(activity, "{\"type\": \"ad_video\"}");
    assertEquals("[widget.videoAdResultCallback(null, false);, widget.videoAdResultCallback(null, true);]",
        Page.scripts().subList(before, before + 2).toString());
    // After closeNextBeforeReward the next show ends with false as its last answer, and the show
    // after it gets both answers again.
    RewardedInterstitialAd.closeNextBeforeReward();
    Page.send(activity, "{\"type\": \"ad_video\"}");
    assertEquals("widget.videoAdResultCallback(null, false);", last());
    before = Page.scripts().size();
    Page.send(activity, "{\"type\": \"ad_video\"}");
    assertEquals("[widget.videoAdResultCallback(null, false);, widget.videoAdResultCallback(null, true);]",
        Page.scripts().subList(before, Page.scripts().size()).toString());
  }

  @Test
  public void fullscreenWithoutAdsOrNetworkIsAnsweredAndLoadsAgainLater() throws Exception {
    MainActivity activity = Page.start();
    AdManager ads = activity.adManager;
    List<EAdCallbackResult> answers = new ArrayList<>();
    // Asked before any aggregator is chosen or ads are granted, this call gets NO_AD_AVAILABLE,
    // the first entry in the expected list.
    ads.preloadAndShowFullscreen(answers::add);
    ads.selectAdAggregator(EAdType.GOOGLE, null);
    ads.setAvailability(EAdAvailability.GRANTED);
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    ShadowConnectivityManager network = shadowOf(connectivity);
    NetworkInfo online = connectivity.getActiveNetworkInfo();
    // With no active network the preload answers ERROR. Restoring the saved network info lets the
    // next preload load and answer SUCCESS.
    network.setActiveNetworkInfo(null);
    ads.preloadFullscreen(answers::add);
    Page.idle(1);
    network.setActiveNetworkInfo(online);
    ads.preloadFullscreen(answers::add);
    Page.idle(1);
    assertEquals("[NO_AD_AVAILABLE, ERROR, SUCCESS]", answers.toString());
  }

  @Test
  public void publisherBackendHasNoRewardedVideo() throws Exception {
    MainActivity activity = Page.start();
    Page.send(activity, LOGIN_WITH_ADS);
    // Switching to the publisher backend after login leaves no rewarded video, so ad_video answers
    // with the error string.
    activity.adManager.selectAdAggregator(EAdType.PUBLISHER, new HashMap<>());
    Page.send(activity, "{\"type\": \"ad_video\"}");
    assertEquals("widget.videoAdResultCallback(\"No ad available\");", last());
  }

  @Test
  public void adColonyBackendShowsBannerFullscreenAndRewarded() throws Exception {
    MainActivity activity = Page.start();
    AdManager ads = activity.adManager;
    ads.selectAdAggregator(EAdType.AD_COLONY, null);
    // Consent and availability are both set before the looper runs, so the first idle already
    // shows the AdColony banner view.
    ads.setGDPR(true, true);
    ads.setAvailability(EAdAvailability.GRANTED);
    Page.idle(1);
    assertTrue(banners(activity).getChildAt(0) instanceof AdColonyAdView);
    List<EAdCallbackResult> fullscreen = new ArrayList<>();
    List<EAdCallbackResult> video = new ArrayList<>();
    // Fullscreen and video are requested together, and a second fullscreen request one second
    // later also succeeds. That gives two SUCCESS answers for fullscreen and one for video.
    ads.preloadAndShowFullscreen(fullscreen::add);
    ads.preloadAndShowVideo(video::add);
    Page.idle(1);
    ads.preloadAndShowFullscreen(fullscreen::add);
    Page.idle(1);
    assertEquals("[SUCCESS, SUCCESS]", fullscreen.toString());
    assertEquals("[SUCCESS]", video.toString());
  }

  /** An AdManager over an adapter that fails every banner and keeps the other callbacks for the test. */
  private static AdManager managerOver(List<String> calls, List<Callback<EAdCallbackResult>> pending) throws Exception {
    AdManager ads = new AdManager(Page.start(), new FrameLayout(RuntimeEnvironment.getApplication()));
    IAdAdapter adapter = (IAdAdapter) Proxy.newProxyInstance(IAdAdapter.class.getClassLoader(),
        new Class<?>[] {IAdAdapter.class}, (proxy, method, args) -> {
          calls.add(method.getName());
          // Banner loads fail at once with ERROR, which drives AdManager's retry loop. Every other
          // call whose first argument is a callback is parked in pending for the test to finish.
          if (method.getName().equals("loadBanner")) ((Callback<EAdCallbackResult>) args[0]).exec(EAdCallbackResult.ERROR);
          else if (args != null && args[0] instanceof Callback) pending.add((Callback<EAdCallbackResult>) args[0]);
          // The proxy must return a value that fits the method's return type: false for boolean
          // methods and null for the rest.
          return method.getReturnType() == boolean.class ? false : null;
        });
    // Reflection replaces the private adapter field, so every later AdManager call reaches the
    // proxy.
    Field field = AdManager.class.getDeclaredField("adapter");
    field.setAccessible(true);
    field.set(ads, adapter);
    return ads;
  }

  @Test
  public void bannerFailuresAreRetriedTenTimes() throws Exception {
    List<String> calls = new ArrayList<>();
    AdManager ads = managerOver(calls, new ArrayList<>());
    ads.setAvailability(EAdAvailability.GRANTED);
    // Eleven loadBanner calls, the first try plus ten retries, and no other method is called.
    assertEquals(11, calls.size());
    assertEquals(new HashSet<>(List.of("loadBanner")), new HashSet<>(calls));
  }

  @Test
  public void callersQueuedDuringOneLoadAreAllAnsweredAndClosingAllowsNewLoad() throws Exception {
    List<String> calls = new ArrayList<>();
    List<Callback<EAdCallbackResult>> pending = new ArrayList<>();
    AdManager ads = managerOver(calls, pending);
    ads.setAvailability(EAdAvailability.GRANTED);
    // Drops the banner calls so that only the fullscreen calls are counted.
    calls.clear();
    List<EAdCallbackResult> answers = new ArrayList<>();
    ads.preloadFullscreen(answers::add);
    // The second preload arrives while the first load is pending and makes no new loadFullscreen
    // call. Completing pending[0] answers both callers.
    ads.preloadFullscreen(answers::add);
    pending.get(0).exec(EAdCallbackResult.SUCCESS);
    assertEquals("[SUCCESS, SUCCESS]", answers.toString());
    ads.preloadFullscreen(answers::add);
    // After a successful load, a preload answers at once without a call. The show's callback is
    // parked as pending[1], and a preload during the show answers SHOWING_AD. Ending the show lets
    // the next preload start a new loadFullscreen.
    ads.showFullScreen(answers::add);
    ads.preloadFullscreen(answers::add);
    pending.get(1).exec(EAdCallbackResult.SUCCESS);
    ads.preloadFullscreen(answers::add);
    assertEquals("[SUCCESS, SUCCESS, SUCCESS, SHOWING_AD, SUCCESS]", answers.toString());
    assertEquals("[loadFullscreen, showFullscreen, loadFullscreen]", calls.toString());
  }
}
