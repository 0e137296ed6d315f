/*
 * Callbacks a transport makes on connection changes and per message; send outcomes pass back the
 * message object itself, with a cause string on failure.
 */
package uk.co.evrato.enmasse.core.transport;

/**
 * What a transport tells the connection manager.
 */
public interface TransportObserver {
    void onConnected();

    void onFailedToConnect(String cause);

    void onScheduleReconnect();

    void onDisconnected();

    void onIdleTimeout();

    void onMessageSent(Object message);

    void onFailedToSendMessage(Object message, String cause);

    void onMessageReceived(Object message);
}
