/*
 * Replays a recorded page session against the activity and prints a transcript: after each step,
 * print drains Page.loaded and the shadow's queue of started activities, so every URL or intent
 * appears once, right after the step that caused it.
 */
package com.dorrolix.sniper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, not a test: launches MainActivity under Robolectric, then plays the page with
 * the events of the file named by -Dinput (one JSON object a line, as the page passes it to
 * native.exec), and prints what the WebView loads, each script sent to the page and each activity
 * started. It stops the activity at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() throws Exception {
    MainActivity activity = Page.start();
    print(activity);
    // Without -Dinput the property is null, and Paths.get throws before any line is sent.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
      if (line.isBlank()) continue;
      System.out.println("page  > " + line);
      Page.send(activity, line);
      print(activity);
    }
    Page.controller.pause().stop();
    Page.idle(1);
    print(activity);
  }

  private static void print(MainActivity activity) {
    for (String url : Page.loaded) {
      // Script URLs lose their 11-character "javascript:" prefix, so "javascript:f()" prints as
      // "script< f()".
      System.out.println(url.startsWith("javascript:") ? "script< " + url.substring(11) : "load  < " + url);
    }
    Page.loaded.clear();
    // getNextStartedActivity removes each intent it returns and gives null once the queue is
    // empty, which ends the loop.
    for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
      System.out.println("start < " + intent.getAction() + " " + intent.getData());
    }
  }
}
