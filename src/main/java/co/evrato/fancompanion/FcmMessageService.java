/*
 * Relays each push message into the app as a local broadcast, so screens registered for that
 * action can react.
 */
package co.evrato.fancompanion;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

import co.evrato.mercury.push.FcmMessageHandler;

/**
 * Hands each push message (title, body, target) to the screens as the ACTION_RECEIVE_MESSAGE
 * broadcast, which Home shows.
 */
public class FcmMessageService extends FcmMessageHandler {

    @Override
    public void onNotification(HashMap<String, String> notificationData) {
        Intent intent = new Intent("ACTION_RECEIVE_MESSAGE");
        // Copies exactly these three keys; a key absent from the message becomes a null extra.
        for (String key : new String[]{"title", "body", "target"})
            intent.putExtra(key, notificationData.get(key));
        // LocalBroadcastManager delivers only inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
