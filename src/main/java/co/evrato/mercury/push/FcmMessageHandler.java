/*
 * Receives Firebase Cloud Messaging messages and hands each message's data map, copied into a
 * HashMap, to the subclass's onNotification.
 */
package co.evrato.mercury.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public abstract class FcmMessageHandler extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        onNotification(new HashMap<>(remoteMessage.getData()));
    }

    public abstract void onNotification(HashMap<String, String> notificationData);
}
