// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, written for this project: a
// started Service that turns each com.google.firebase.MESSAGING_EVENT intent's extras into a
// RemoteMessage for onMessageReceived. No messaging server is reached, so no token is issued.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // This runs on the service's main thread, whereas Firebase calls onMessageReceived on
            // a background thread.
            onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
