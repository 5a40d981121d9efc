/*
 * Turns incoming FCM messages into system notifications. onMessageReceived reads the title,
 * message, picture URL and link from the data payload and fills a missing title or body from the
 * notification payload. It passes them to showNotification, which builds the tap intent, fetches
 * an optional picture through getBitmapfromUrl and posts the notification on "channel_01". Each
 * notification gets its own id, taken from the current time, so a new message does not replace
 * earlier ones.
 */
package com.dorrolix.sniper;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final Logger logger = Logger.getLogger(MyFirebaseMessagingService.class.getName());

    /**
     * This is a blocking download. Any failure, including a bad URL, is logged and returns null.
     * The connection is always disconnected in finally.
     */
    public static Bitmap getBitmapfromUrl(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);

        } catch (Exception exc) {
            logger.log(Level.SEVERE, "Error occurred at downloading banner for notification", exc);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * An empty title falls back to the app name. An empty link opens MainActivity the way the
     * launcher does. Otherwise the link opens in a new task that clears the existing one.
     */
    private void showNotification(String title, String message, String public_link, String pic_url) {
        Intent intent;
        PendingIntent pendingIntent;

        if(title == null || title.length() == 0)
            title = getResources().getString(R.string.app_name);

        if(public_link == null || public_link.length() <= 0) {
            intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(public_link));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // Milliseconds modulo Integer.MAX_VALUE fit in an int, for example 1,000,000,000,000
        // becomes 1,420,104,145. The same value is used as the PendingIntent request code, so each
        // notification gets its own one-shot, immutable PendingIntent instead of reusing an
        // earlier one.
        int notificationId = (int) (new Date().getTime() % Integer.MAX_VALUE);

        pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT |
                PendingIntent.FLAG_IMMUTABLE);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.f64);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "channel_01")
                        .setSmallIcon(R.drawable.f42)
                        .setLargeIcon(icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setColor(getResources().getColor(R.color.app_color1));

        // With a picture URL, the downloaded bitmap becomes the expanded view. Otherwise the
        // expanded view shows the full message text.
        if(pic_url != null && pic_url.length() > 0) {
            Bitmap bitmap = getBitmapfromUrl(pic_url);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap));
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message));
        }


        NotificationManagerCompat.from(this).notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title=null, body=null, pic_url=null, public_link=null;

        // Data payload values take precedence. The notification payload only fills a title or body
        // that is still null.
        if (remoteMessage.getData().size() > 0) {
            logger.severe("Message data payload: " + remoteMessage.getData());
            title = remoteMessage.getData().get("title");
            body = remoteMessage.getData().get("message");
            pic_url = remoteMessage.getData().get("t4p_pic");
            public_link = remoteMessage.getData().get("t4p_link");
        }

        if (remoteMessage.getNotification() != null) {
            logger.severe("Message Notification Body: " + remoteMessage.getNotification().getBody());
            if(title == null)
                title = remoteMessage.getNotification().getTitle();

            if(body == null)
                body = remoteMessage.getNotification().getBody();
        }

        showNotification(title, body, public_link, pic_url);
    }
}
