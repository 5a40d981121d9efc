/*
 * A test driver that also shadows WebView. Every loadUrl is recorded in the static loaded list,
 * and scripts filters that list down to javascript: URLs. start clears the list and builds a new
 * activity, so tests call it before sending events. send and exec call the bridge's exec method by
 * reflection, and idle advances the main looper's clock. The static list and controller are shared
 * by every caller and refer only to the latest activity.
 */
package com.dorrolix.sniper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import adsserver.AdParamsServer;

/**
 * Plays the page's part for the tests and the start command: launches MainActivity as Android
 * does, calls the `native` bridge that the app installed in its WebView, and, as the WebView's
 * shadow, records every URL and script that the app loads into it.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
  /**
   * Static, so it records loads from every shadowed WebView since the last start.
   */
  static final List<String> loaded = new ArrayList<>();
  static ActivityController<MainActivity> controller;

  @Implementation
  protected void loadUrl(String url) {
    loaded.add(url);
    super.loadUrl(url);
  }

  /** Starts the stand-in ads server and MainActivity (create, start, resume). */
  static MainActivity start() throws Exception {
    // Clearing first makes loaded and scripts() count from this start; tests read loaded.get(0) as
    // the start URL.
    loaded.clear();
    AdParamsServer.start(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.ads_url));
    // setup runs create, start, postCreate, resume and visible. The idle second after it lets
    // posted startup work run.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    idle(1);
    return controller.get();
  }

  static ShadowWebView shadow(MainActivity activity) {
    return shadowOf((WebView) activity.findViewById(R.id.activity_mainweb_wv));
  }

  /** Hands one event to the bridge, as native.exec(JSON) does, then lets the app work for 8 s. */
  static void send(MainActivity activity, String eventJson) throws Exception {
    exec(activity, eventJson);
    idle(8);
  }

  /** Hands one event to the bridge and waits for the threads that the app starts for it. */
  static void exec(MainActivity activity, String eventJson) throws Exception {
    // Notes the threads alive before the call, so that only the threads this event starts are
    // joined.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    Object bridge = shadow(activity).getJavascriptInterface("native");
    java.lang.reflect.Method exec = bridge.getClass().getMethod("exec", String.class);
    // setAccessible lets the reflective call work even when the bridge's class is not public.
    exec.setAccessible(true);
    exec.invoke(bridge, eventJson);
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Only new threads with the default "Thread-" name prefix are joined, each for up to 10 s;
      // other new threads keep running.
      if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10000);
    }
  }

  /** Collects the messages that the named logger takes from now on, at every level. */
  static List<String> log(String loggerName) {
    List<String> messages = new ArrayList<>();
    Logger logger = Logger.getLogger(loggerName);
    // Level.ALL lets fine records reach the handler, whose own level defaults to ALL.
    logger.setLevel(Level.ALL);
    logger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        messages.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    return messages;
  }

  static void idle(int seconds) {
    // Advances the paused main looper's clock and runs every task due in that time; idle(8) runs
    // tasks posted with delays up to 8 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** The scripts sent to the page so far, each without its "javascript:" prefix. */
  static List<String> scripts() {
    List<String> scripts = new ArrayList<>();
    for (String url : loaded) {
      // For example, "javascript:widget.setStatus(1);" becomes "widget.setStatus(1);".
      if (url.startsWith("javascript:")) scripts.add(url.substring("javascript:".length()));
    }
    return scripts;
  }

  /**
   * Robolectric has no WebView provider, which parses a file chooser's result on a device: this
   * shadow does it as the provider does, the picked URI on RESULT_OK, else null.
   */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class FileChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
          ? new Uri[] {data.getData()} : null;
    }
  }
}
