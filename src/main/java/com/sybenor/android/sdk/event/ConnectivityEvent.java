/*
 * Carries a connected flag and a connection type string; toString gives, for example,
 * ConnectivityEvent{connected=true, connectionType='wifi'}.
 */
package com.sybenor.android.sdk.event;

public class ConnectivityEvent {
    private static String TAG = ConnectivityEvent.class.getSimpleName();

    /**
     * Package-private and not final, so classes in this package can change them after
     * construction.
     */
    boolean connected;
    String connectionType;

    public ConnectivityEvent(boolean connected, String connectionType) {
        this.connected = connected;
        this.connectionType = connectionType;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getConnectionType() {
        return connectionType;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConnectivityEvent{");
        sb.append("connected=").append(connected);
        sb.append(", connectionType='").append(connectionType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
