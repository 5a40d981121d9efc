/*
 * Hosts the app's single screen, a WebView driven through MainWebViewAdapter, with ads, consent,
 * billing and push token wired up in onCreate. onCreate counts the launch, creates AdManager,
 * GdprAdapter, BillingAdapter and the web view adapter, then requests the Firebase messaging token
 * asynchronously. Lifecycle callbacks forward pause, resume and destroy to the ads and report
 * start and stop to the page's widget object through JavaScript. A process-wide crash handler,
 * installed in the constructor, schedules a restart and exits.
 */
package com.dorrolix.sniper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.dorrolix.sniper.ad.AdManager;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class MainActivity extends Activity {

  private static Logger LOG = Logger.getLogger(MainActivity.class.getName());

  private WebView webView = null;
  private AppPreferences storage = null;
  AdManager adManager;
  /**
   * Replaced in onCreate by the default locale's language code.
   */
  private String language = "en";
  private String placeholder = "";
  private Boolean flag = false;
  /**
   * Stays null until Firebase delivers a token, and getFcmToken keeps polling while it is null.
   */
  private String fcmToken = null;

  private int counter = 0;
  GdprAdapter gdprAdapter;
  MainWebViewAdapter webViewAdapter = null;
  String androidId = null;

  BillingAdapter billingAdapter = null;

  void onCustomEvent(String event, Map content) {
    LOG.info("Custom event: " + event + (content == null ? "" : " " + content));
  }

  /**
   * Posted to the UI thread, so this and lockOrientation may be called from any thread.
   */
  void unlockOrientation() {
    runOnUiThread(() -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
  }

  private void initPlaceholder() {
  }

  private void retryFcmToken(final Callback callback) {
    getFcmToken(callback);
  }

  void lockOrientation() {
    runOnUiThread(() -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED));
  }

  private void applyGdprConsent(Boolean agreement) {
    // Passes the agreement negated and then as is: true gives (false, true) and false gives (true,
    // false).
    adManager.setGDPR(!agreement, agreement);
  }

  private void setFcmToken(String token) {
    this.fcmToken = token;
  }

  private static void runJavascript(final WebView webView, final String code) {
    // Runs code in the page by loading a javascript: URL. It has to run on the WebView's thread,
    // which is why sendToJavaScript posts it.
    webView.loadUrl("javascript:" + code);
  }

  private void showFullscreenAd() {
    adManager.preloadAndShowFullscreen(null);
  }

  /**
   * Unless ads are suppressed, an ad is scheduled 7 s later on starts 4, 8, 11, 14, and so on.
   */
  void maybeShowInterstitial(boolean isAdSuppressed) {
    if (!isAdSuppressed) {
      int amountOfStarts = storage.getStartCount();
      // Start 10 gives (10 - 8) % 3 = 2 and returns, while start 14 gives 6 % 3 = 0 and goes on.
      // Starts 5 to 7 fail both tests.
      if (!(amountOfStarts == 4 || (amountOfStarts > 7 && (amountOfStarts - 8) % 3 == 0))) {
        return;
      }
      // The ad is loaded and shown only after the delay, with no result callback.
      Utils.runWithDelay(7000, () -> MainActivity.this.showFullscreenAd());
    }
  }

  private void showPreloaderView() {
    findViewById(R.id.activity_mainweb_preloader_fl).setVisibility(View.VISIBLE);
  }

  private void notifyWebViewVisible() {
    webViewAdapter.runScript("widget.viewBecomeVisible();");
  }

  private void hidePreloaderView() {
    findViewById(R.id.activity_mainweb_preloader_fl).setVisibility(View.GONE);
  }

  /**
   * Schedules this activity to start again 5 s later through AlarmManager, shows a toast when the
   * crashing thread has a Looper, then exits the process with status 2.
   */
  private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
      Intent restartIntent = new Intent(MainActivity.this.getApplicationContext(), MainActivity.class);
      PendingIntent intent = PendingIntent.getActivity(MainActivity.this.getApplicationContext(),
          192837, restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
      // A Toast needs a Looper on the calling thread, so crashes on threads without one skip the
      // message.
      if (Looper.myLooper() != null)
        Toast.makeText(MainActivity.this.getApplicationContext(), "Oops! Something went wrong!", Toast.LENGTH_LONG).show();
      LOG.severe("Application has stopped!!");
      AlarmManager manager = (AlarmManager) MainActivity.this.getSystemService(Context.ALARM_SERVICE);
      manager.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, intent);
      System.exit(2);
      defaultExceptionHandler.uncaughtException(thread, e);
    }
  };

  /**
   * Field initializers run before the constructor body, so this captures the handler that was in
   * place before this activity replaced it.
   */
  private Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

  public MainActivity() {
    // Sets the handler for every thread in the process, not just this activity's threads.
    Thread.setDefaultUncaughtExceptionHandler(crashHandler);
  }

  private void configureLogging() {
    String loggingLevel = "INFO";
    // Sets the root logger and the console handler to INFO, so the LOG.fine messages in the other
    // classes are dropped.
    String properties = "handlers= java.util.logging.ConsoleHandler\n" +
        ".level=" + loggingLevel + "\njava.util.logging.ConsoleHandler.level = " + loggingLevel;
    InputStream input = new ByteArrayInputStream(properties.getBytes(StandardCharsets.UTF_8));
    try {
      LogManager.getLogManager().readConfiguration(input);
    } catch (IOException e) {
      Logger.getGlobal().log(Level.SEVERE, "Can't configure logger", e);
    }
  }

  private void createNotificationChannel() {
    // Notification channels exist only from API 26 (O), so older devices return here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

// Create a notification manager object.
    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(
        Context.NOTIFICATION_SERVICE
    );

// Notification channels are only available in OREO and higher.
// So, add a check on SDK version.
    if (Build.VERSION.SDK_INT >=
        Build.VERSION_CODES.O) {

// Create the NotificationChannel with all the parameters.
      NotificationChannel notificationChannel = new NotificationChannel(
          "channel_01", "Main Channel",
          NotificationManager.IMPORTANCE_DEFAULT
      );

      notificationChannel.enableLights(true);
      notificationChannel.
          enableVibration(true);
      notificationChannel.setLightColor(Color.RED);
      notificationChannel.
          setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      // Calling this again on later launches with the same channel id does not create a second
      // channel.
      mNotificationManager.createNotificationChannel(notificationChannel);

    }
  }

  public GdprAdapter getGdprAdapter() {
    return gdprAdapter;
  }

  public final AppPreferences getStorage() {
    return storage;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_mainweb);

    configureLogging();

    Intent intent = getIntent();
    String action = intent.getAction();
    Uri data = intent.getData();
    // A deep link is only logged, and startup goes on as usual.
    if (data != null) {
      // the app has been started from a deep link
      LOG.severe("Received some data for deep linking with action " + action);
    }

    createNotificationChannel();

    storage = new AppPreferences(this);
    // Counted on each onCreate, before maybeShowInterstitial can read the total.
    storage.incrementStartCount();

    this.language = Locale.getDefault().getLanguage();
    initPlaceholder();
    this.adManager = new AdManager(this, findViewById(R.id.activity_mainweb_top));
    gdprAdapter = new GdprAdapter(this);
    // The ads receive consent only once GdprAdapter knows the answer.
    gdprAdapter.whenAgreementKnown(c -> applyGdprConsent(c));

    billingAdapter = new BillingAdapter(this);

    webView = findViewById(R.id.activity_mainweb_wv);
    webViewAdapter = new MainWebViewAdapter(this, webView);
    // The WebView is configured before the start URL loads, so the settings apply to the first
    // page.
    webViewAdapter.configureWebView();
    webViewAdapter.loadStartUrl();

    androidId =
      Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    // Only success is handled, and fcmToken stays null until this listener fires.
    FirebaseMessaging.getInstance().getToken()
        .addOnSuccessListener(token -> {
          MainActivity.this.setFcmToken(token);
        });
  }

  public void getFcmToken(final Callback<String> next) {
    // A null callback is ignored. Otherwise this polls every 200 ms, with no limit, until the
    // token is set, then passes it on.
    if (next == null) {
      return;
    }

    if (this.fcmToken == null) {
      Utils.runWithDelay(200, () -> retryFcmToken(next));
    } else {
      next.exec(this.fcmToken);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Integer division keeps the hundreds, so codes 200 to 299 go to the web view adapter: 215 /
    // 100 * 100 = 200.
    if ((requestCode / 100 * 100) == 200) {
      webViewAdapter.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onPause() {
    adManager.onPause();
    super.onPause();
    storage.commit();
  }

  @Override
  protected void onResume() {
    adManager.onResume();
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    adManager.destroy();
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    // Tells the page that the activity has started (1), or stopped (0) in onStop. Delivered
    // through WebView.post, so the script runs later on the UI thread.
    sendToMainWVJavascript("widget.setStatus(1);");
    super.onStart();
  }

  @Override
  protected void onStop() {
    sendToMainWVJavascript("widget.setStatus(0);");
    super.onStop();
  }

  public void sendToJavaScript(final WebView wv, final String code) {
    // post queues the script on the WebView's thread, so callers may be on any thread.
    wv.post(() -> MainActivity.runJavascript(wv, code));
  }

  public void sendToMainWVJavascript(String code) {
    sendToJavaScript(webView, code);
  }

  public void showPreloader() {
    runOnUiThread(this::showPreloaderView);
  }

  public void showWebView() {
    // Hiding the preloader is queued on the UI thread, and the page is told it is visible 250 ms
    // later.
    Utils.runWithDelay(250, this::notifyWebViewVisible);
    runOnUiThread(this::hidePreloaderView);
  }
}
