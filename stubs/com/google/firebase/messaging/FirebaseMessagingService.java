// Stand-in for Firebase Messaging's FirebaseMessagingService: the push service starts it with an
// Intent of ACTION_MESSAGING_EVENT whose extras carry the message: its data keys, and the
// notification's title and body under EXTRA_TITLE and EXTRA_BODY.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
  public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
  public static final String EXTRA_TITLE = "push.notification.title";
  public static final String EXTRA_BODY = "push.notification.body";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
    Map<String, String> data = new HashMap<>();
    for (String key : extras.keySet()) {
      if (!key.equals(EXTRA_TITLE) && !key.equals(EXTRA_BODY)) {
        data.put(key, String.valueOf(extras.get(key)));
      }
    }
    String title = extras.getString(EXTRA_TITLE);
    String body = extras.getString(EXTRA_BODY);
    RemoteMessage.Notification notification =
        title == null && body == null ? null : new RemoteMessage.Notification(title, body);
    // onMessageReceived runs here on the main thread, unlike Firebase, which calls it on a
    // background thread.
    onMessageReceived(new RemoteMessage(data, notification));
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
