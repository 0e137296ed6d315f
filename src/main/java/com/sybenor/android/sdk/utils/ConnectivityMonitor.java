/*
 * Turns Android connectivity broadcasts into EventBus posts: the constructor registers the
 * receiver for the connectivity action on the given context, each broadcast runs onReceive, and
 * disconnect unregisters it.
 */
package com.sybenor.android.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sybenor.android.sdk.event.ConnectivityEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a ConnectivityEvent on the default EventBus at each network change, from creation until
 * disconnect.
 */
public class ConnectivityMonitor extends BroadcastReceiver {

    public ConnectivityMonitor(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Needs the context the receiver was registered on; Android's unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so a second call fails.
     */
    public void disconnect(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A missing active network counts as disconnected, and the type name is read only when
        // connected, so the event carries null otherwise.
        boolean connected = network != null && network.isConnected();
        EventBus.getDefault().post(new ConnectivityEvent(connected, connected ? network.getTypeName() : null));
    }
}
