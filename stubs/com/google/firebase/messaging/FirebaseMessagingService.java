package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service, which hands each push message to
 * onMessageReceived. No push server reaches this machine; a message arrives as a started intent
 * whose extras are its data.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Firebase delivers messages from its push service; here any started intent with extras is
        // one message, with each extra value made a string.
        if (intent != null && intent.getExtras() != null) {
            java.util.Map<String, String> data = new java.util.HashMap<>();
            for (String key : intent.getExtras().keySet())
                data.put(key, String.valueOf(intent.getExtras().get(key)));
            onMessageReceived(new RemoteMessage(data));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
