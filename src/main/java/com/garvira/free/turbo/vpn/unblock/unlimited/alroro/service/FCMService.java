/*
 * Receives Firebase Cloud Messaging messages and posts a system notification with the message's
 * title and body. It does so only when the data payload has show_notify set to "true" and the
 * message carries a notification part. Tapping opens the deep_link URL if one is given, else the
 * app's launch intent. New tokens are received and ignored.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // An empty data map posts nothing, even when the message has a notification part.
        if (data.size() > 0) {
            // Boolean.valueOf is true only for "true" in any letter case. A missing key gives
            // null, which counts as false.
            boolean showNotify = Boolean.valueOf(data.get("show_notify"));
            String deepLink = data.get("deep_link");
            if (showNotify && remoteMessage.getNotification() != null) {
                showNotification(remoteMessage.getNotification(), deepLink);
            }
        }
    }

    private void showNotification(RemoteMessage.Notification notification, String url) {
        // Without a deep link the notification opens the app.
        Intent intent = url == null ? getPackageManager().getLaunchIntentForPackage(getPackageName()) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_ONE_SHOT, the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "FCM";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.icon_vpn_status_connected);
        notificationBuilder.setContentTitle(notification.getTitle());
        notificationBuilder.setContentText(notification.getBody());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(sound);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Robot FCM", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 0 makes each new notification replace the one this service posted before.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
