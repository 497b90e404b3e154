// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the Service that a push is
// handed to. There is no messaging backend; a push is delivered by calling onMessageReceived with
// a RemoteMessage built from its Bundle.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
