// Stand-in for Firebase Cloud Messaging's RemoteMessage, built from the push's Bundle as FCM
// delivers it: keys "gcm.notification.title/body/link" form the notification; the other plain keys
// (not "google.*", "gcm.*", "from", "message_type", "collapse_key") are the data payload.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String NOTIFICATION = "gcm.notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!(value instanceof String) || key.startsWith("google.") || key.startsWith("gcm.")
                    || key.equals("from") || key.equals("message_type") || key.equals("collapse_key")) continue;
            data.put(key, (String) value);
        }
        return data;
    }

    /** null when the push carries no notification keys. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION)) {
                String link = bundle.getString(NOTIFICATION + "link");
                return new Notification(bundle.getString(NOTIFICATION + "title"),
                        bundle.getString(NOTIFICATION + "body"), link == null ? null : Uri.parse(link));
            }
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final Uri link;

        Notification(String title, String body, Uri link) {
            this.title = title;
            this.body = body;
            this.link = link;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getLink() {
            return link;
        }
    }
}
