/*
 * Tests MyFirebaseMessagingService by starting it with a messaging-event intent whose extras hold
 * the push data, then reading the single notification it posts. The first test checks the channel,
 * texts, icons, color, and that tapping opens MainActivity. The second serves a PNG from a local
 * server for the picture extra and checks the default title and a view intent for the link.
 */
package com.dorrolix.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

  /** Delivers a message as the push service does and returns the notification that it made. */
  private static Notification push(Bundle message) {
    Context app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(message);
    // create followed by startCommand hands the intent to the service as the system would, with
    // flags 0 and start id 1.
    Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    // Each push is expected to post exactly one notification.
    assertEquals(1, all.size());
    return all.get(0);
  }

  @Test
  public void messageBecomesNotificationThatOpensTheApp() throws Exception {
    Bundle message = new Bundle();
    message.putString("title", "Bonus");
    message.putString("message", "Your daily bonus is waiting");
    Notification notification = push(message);
    Context app = RuntimeEnvironment.getApplication();
    assertEquals("channel_01", notification.getChannelId());
    assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Your daily bonus is waiting", notification.extras.getString(Notification.EXTRA_TEXT));
    // The same message also appears as big text, shown when the notification is expanded.
    assertEquals("Your daily bonus is waiting", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals(R.drawable.f42, notification.getSmallIcon().getResId());
    assertNotNull(notification.getLargeIcon());
    assertEquals(app.getColor(R.color.app_color1), notification.color);
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
  }

  @Test
  public void pictureAndLinkWithoutTitle() throws Exception {
    // Reads a PNG from the app's resources so the server returns a real image; the path is
    // relative to the directory the test runs in.
    byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/f64.png"));
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/pic.png", exchange -> {
      exchange.sendResponseHeaders(200, png.length);
      exchange.getResponseBody().write(png);
      exchange.close();
    });
    server.start();
    try {
      Bundle message = new Bundle();
      // t4p_pic points at the local server, so the image is downloaded during the push and becomes
      // the 64-pixel-wide picture asserted below.
      message.putString("t4p_pic", "http://localhost:" + server.getAddress().getPort() + "/pic.png");
      message.putString("t4p_link", "https://example.org/event");
      message.putString(FirebaseMessagingService.EXTRA_BODY, "Tournament starts");
      Notification notification = push(message);
      // Without a title extra the notification uses Sniper as its title, and its text comes from
      // the standard body extra.
      assertEquals("Sniper", notification.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("Tournament starts", notification.extras.getString(Notification.EXTRA_TEXT));
      assertEquals(64, notification.extras.<android.graphics.Bitmap>getParcelable(Notification.EXTRA_PICTURE).getWidth());
      Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
      // With t4p_link set, tapping opens that link in a view intent instead of MainActivity.
      assertEquals(Intent.ACTION_VIEW, tap.getAction());
      assertEquals("https://example.org/event", tap.getDataString());
    } finally {
      server.stop(0);
    }
  }
}
