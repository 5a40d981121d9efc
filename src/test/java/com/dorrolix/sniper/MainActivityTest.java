package com.dorrolix.sniper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startShowsPreloaderLoadsPageAndCountsStart() throws Exception {
    MainActivity activity = Page.start();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_mainweb_preloader_fl).getVisibility());
    assertEquals(activity.getString(R.string.start_url), Page.loaded.get(0));
    assertTrue(((WebView) activity.findViewById(R.id.activity_mainweb_wv)).getSettings().getJavaScriptEnabled());
    assertNotNull(Page.shadow(activity).getJavascriptInterface("native"));
    assertNotNull(Page.shadow(activity).getWebChromeClient());
    assertEquals(1, activity.getSharedPreferences(activity.getString(R.string.pkey), Context.MODE_PRIVATE)
        .getInt("amount_of_starts", 0));
    assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("channel_01"));
    assertEquals("[widget.setStatus(1);]", Page.scripts().toString());
    Page.controller.pause().stop();
    Page.idle(1);
    assertEquals("widget.setStatus(0);", Page.scripts().get(1));
  }
}
