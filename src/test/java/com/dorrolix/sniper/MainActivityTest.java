/*
 * Robolectric tests of MainActivity as the page sees it: what start sets up, the scripts sent
 * after app_loaded, and how each bridge event acts on preferences, logging, orientation, started
 * intents and the file chooser. Events go in through Page.send. Effects are read from shared
 * preferences, the scripts the WebView shadow recorded, and the intents the activity shadow
 * started.
 */
package com.dorrolix.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Reads any stored value as text; a missing key gives "null", which
   * badPageInputIsLoggedAndIgnored relies on.
   */
  private static String preference(MainActivity activity, String key) {
    return String.valueOf(activity.getSharedPreferences(activity.getString(R.string.pkey), Context.MODE_PRIVATE)
        .getAll().get(key));
  }

  @Test
  public void startShowsPreloaderLoadsPageAndCountsStart() throws Exception {
    MainActivity activity = Page.start();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_mainweb_preloader_fl).getVisibility());
    assertEquals(activity.getString(R.string.start_url), Page.loaded.get(0));
    assertTrue(((WebView) activity.findViewById(R.id.activity_mainweb_wv)).getSettings().getJavaScriptEnabled());
    assertNotNull(Page.shadow(activity).getJavascriptInterface("native"));
    assertNotNull(Page.shadow(activity).getWebChromeClient());
    // The start counter is 1 after the first start from the test's empty preferences.
    assertEquals("1", preference(activity, "amount_of_starts"));
    assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("channel_01"));
    // Only setStatus(1) has been sent so far. Pausing and stopping send setStatus(0) once the
    // looper runs.
    assertEquals("[widget.setStatus(1);]", Page.scripts().toString());
    Page.controller.pause().stop();
    Page.idle(1);
    assertEquals("widget.setStatus(0);", Page.scripts().get(1));
  }

  @Test
  public void appLoadedSendsServerDeviceAndLoginOnceTokenArrivesThenPrices() throws Exception {
    // Fixes ANDROID_ID so the device-info call can be matched exactly.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    MainActivity activity = Page.start();
    Page.send(activity, "{\"type\": \"app_loaded\"}");
    Task<String> token = FirebaseMessaging.getInstance().getToken();
    Page.idle(1);
    // The second script is the handshake: server, device info, and a connect call whose callback
    // passes the login payload back through native.exec as a login_callback. Prices follow as the
    // third script.
    String handshake = Page.scripts().get(1);
    assertTrue(handshake, handshake.startsWith("widget.setServer(\"" + activity.getString(R.string.host)
        + "\");widget.setDeviceInfo(\"android\", \"a1b2\", \"" + token.getResult() + "\");widget.connect(function(){"));
    assertTrue(handshake.contains("native.exec(JSON.stringify({type: \"login_callback\", data: payload}));"));
    assertTrue(Page.scripts().get(2).startsWith("widget.billingUpdatePrices(null, "));
  }

  @Test
  public void setLanguageStoresClientLanguage() throws Exception {
    MainActivity activity = Page.start();
    Page.send(activity, "{\"type\": \"set_language\", \"data\": {\"language\": \"de\"}}");
    assertEquals("de", preference(activity, "client_language"));
  }

  @Test
  public void trackEventIsLogged() throws Exception {
    MainActivity activity = Page.start();
    List<String> log = Page.log(MainActivity.class.getName());
    Page.send(activity, "{\"type\": \"track_event\", \"data\": {\"name\": \"level_won\"}}");
    assertEquals("[Custom event: level_won]", log.toString());
  }

  @Test
  public void showMarketOpensStoreAppElseWebPage() throws Exception {
    MainActivity activity = Page.start();
    // Without activity checks the market intent starts. With checkActivities on, only intents that
    // some activity resolves can start, so after a browser is registered for the web page, the
    // fallback to that page is what starts.
    Page.send(activity, "{\"type\": \"show_market\"}");
    assertEquals("market://details?id=com.dorrolix.sniper", shadowOf(activity).getNextStartedActivity().getDataString());

    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dorrolix.sniper"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
    Page.send(activity, "{\"type\": \"show_market\"}");
    assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void orientationLockAndUnlock() throws Exception {
    MainActivity activity = Page.start();
    Page.send(activity, "{\"type\": \"orientation_lock\"}");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
    Page.send(activity, "{\"type\": \"orientation_unlock\"}");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
  }

  @Test
  public void openExternallyViewsTheUrl() throws Exception {
    MainActivity activity = Page.start();
    Page.send(activity, "{\"type\": \"url_openExternally\", \"data\": {\"url\": \"https://example.org/a?b=1\"}}");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://example.org/a?b=1", intent.getDataString());
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With activity checks on, a scheme no activity handles starts nothing, and no exception
    // escapes the bridge call.
    Page.send(activity, "{\"type\": \"url_openExternally\", \"data\": {\"url\": \"nothing://opens.this\"}}");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void badPageInputIsLoggedAndIgnored() throws Exception {
    MainActivity activity = Page.start();
    List<String> log = Page.log(MainWebViewAdapter.class.getName());
    // Four bad inputs: an unknown type, cut-off JSON, url_openExternally without data, and
    // set_language without its field. Each adds one log line and no script, intent or preference.
    for (String event : Arrays.asList("{\"type\": \"fly\"}", "{\"type\": ", "{\"type\": \"url_openExternally\"}",
        "{\"type\": \"set_language\", \"data\": {}}")) {
      Page.send(activity, event);
    }
    assertEquals(4, log.size());
    assertEquals("Unknown JSEvent type: fly", log.get(0));
    assertEquals(1, Page.scripts().size());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals("null", preference(activity, "client_language"));
  }

  @Test
  public void fileChooserPicksAnImageForThePage() throws Exception {
    MainActivity activity = Page.start();
    List<Uri[]> received = new ArrayList<>();
    ValueCallback<Uri[]> callback = received::add;
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    };
    // onShowFileChooser returns true and starts a picker for result with request code 201 and the
    // accepted type.
    assertTrue(Page.shadow(activity).getWebChromeClient().onShowFileChooser(null, callback, params));
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(201, picker.requestCode);
    assertEquals("image/*", picker.intent.getType());
    Uri image = Uri.parse("content://media/image/7");
    // A RESULT_OK delivery with a URI goes through parseResult, shadowed in Page, to the page's
    // callback.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
    assertEquals(image, received.get(0)[0]);
  }
}
