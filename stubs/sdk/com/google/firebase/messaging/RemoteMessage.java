// Stand-in for Firebase Cloud Messaging's RemoteMessage, written for this project: built from the
// extras of a message intent. Extras named "notification.title" and "notification.body" make the
// notification; the other string extras are the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Only notification. keys are held back here. Firebase also leaves from, message_type,
            // collapse_key and keys starting with google. or gcm. out of getData.
            if (value instanceof String && !key.startsWith("notification.")) {
                data.put(key, (String) value);
            }
        }
        String title = extras.getString("notification.title");
        String body = extras.getString("notification.body");
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
