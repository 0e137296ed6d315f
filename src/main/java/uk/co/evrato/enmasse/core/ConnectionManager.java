/*
 * Keeps one server connection alive over a transport from TransportManager. Outgoing strings
 * become websocket text frames, and incoming text is split into single messages for the Observer.
 * Transport callbacks feed the shared Backoff: a connect counts as success and a failed connect as
 * failure. A scheduled reconnect reads the current delay and connects again with it. The connected
 * flag, which only disconnect clears, is what stops that reconnect loop. connect must run before
 * send, since only connect or reconnect set the transport field.
 */
package uk.co.evrato.enmasse.core;

import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.evrato.enmasse.core.transport.Transport;
import uk.co.evrato.enmasse.core.transport.TransportObserver;
import uk.co.evrato.enmasse.core.transport.websocket.Websocket;
import uk.co.evrato.enmasse.model.Config;
import uk.co.evrato.enmasse.util.Backoff;
import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.enmasse.util.Misc;

public class ConnectionManager {

    private Transport transport;
    private TransportManager transportManager;
    /**
     * Starts true and connect sets it true again; once disconnect clears it, onScheduleReconnect
     * no longer reconnects.
     */
    private AtomicBoolean connected = new AtomicBoolean(true);
    private Observer observer;
    /**
     * Reset on each connect and updated by the transport callbacks; its current value is the delay
     * that reconnect passes on.
     */
    private Backoff backoff = new Backoff();

    /**
     * Receives reconnect delays, the text of any text frame that failed to send, and each
     * non-empty received message.
     */
    public interface Observer {
        void onTransportScheduleReconnect(long backoff);
        void onTransportFailedToSendMessage(String message);
        void onTransportMessageReceived(String message);
    }

    public ConnectionManager(Config config, Observer observer) {
        this.observer = observer;
        this.transportManager = new TransportManager(config);
    }

    public void connect() {
        ELog.d("Transport", "connect");
        backoff.reset();
        connected.set(true);
        transport = transportManager.getTransport();
        transport.connect(0, transportObserver);
    }

    public void disconnect() {
        ELog.d("Transport", "disconnect");
        connected.set(false);
        // Status 1000 is the WebSocket normal-closure code; the close frame is queued before the
        // transport is torn down.
        if (transport instanceof Websocket) {
            transport.sendTransportMessage(new CloseWebSocketFrame(1000, null));
        }
        if (transport != null) {
            transport.disconnect();
        }
    }

    public void send(String message) {
        // A websocket transport takes a TextWebSocketFrame; any other transport gets the raw
        // string.
        if (transport instanceof Websocket) {
            transport.sendTransportMessage(new TextWebSocketFrame(message));
        } else {
            transport.sendTransportMessage(message);
        }
    }

    /**
     * Fetches the transport again, which makes TransportManager re-init it with a newly picked
     * host, then hands the delay to connect.
     */
    private void reconnect(long backoff) {
        transport = transportManager.getTransport();
        transport.connect(backoff, transportObserver);
    }

    /**
     * One frame may carry several messages joined by Misc.MESSAGES_DIVIDER; empty pieces, such as
     * from a leading or doubled divider, are skipped.
     */
    private void dispatchReceived(String messages) {
        String[] messagesArray = messages.split(Misc.MESSAGES_DIVIDER);
        for (int i = 0; i < messagesArray.length; i++) {
            String message = messagesArray[i];
            if (message.length() > 0 && observer != null) {
                observer.onTransportMessageReceived(message);
            }
        }
    }

    private TransportObserver transportObserver = new TransportObserver() {

        @Override
        public void onConnected() {
            ELog.d("Transport", "onTransportConnected");
            backoff.trackSuccess();
        }

        @Override
        public void onFailedToConnect(String cause) {
            ELog.d("Transport", "onTransportFailedToConnect " + (cause != null ? cause : ""));
            backoff.trackFailure();
        }

        // Reconnects only while connected is true, so a transport that drops after disconnect
        // stays down; the Observer hears the delay before the reconnect starts.
        @Override
        public void onScheduleReconnect() {
            boolean isConnected = connected.get();
            long backoff = ConnectionManager.this.backoff.getBackoff();
            if (isConnected) {
                ELog.d("Transport", "onTransportScheduleReconnect backoff=" + String.format("%.1fs", backoff / 1000f));
                if (observer != null) {
                    observer.onTransportScheduleReconnect(backoff);
                }
                ConnectionManager.this.reconnect(backoff);
            }
        }

        @Override
        public void onDisconnected() {
            ELog.d("Transport", "onTransportDisconnected");
        }

        @Override
        public void onIdleTimeout() {
            ELog.d("Transport", "onTransportIdleTimeout");
        }

        @Override
        public void onMessageSent(Object message) {
            ELog.d("Transport", "onTransportMessageSent");
        }

        // Only a text frame can be handed back as a string, so a failed close frame or other
        // object is only logged.
        @Override
        public void onFailedToSendMessage(Object message, String cause) {
            ELog.d("Transport", "onTransportFailedToSendMessage " + cause);
            String text = null;
            if (message instanceof TextWebSocketFrame) {
                text = ((TextWebSocketFrame) message).text();
            }
            if (observer != null && text != null) {
                observer.onTransportFailedToSendMessage(text);
            }
        }

        // Non-text frames produce nothing here.
        @Override
        public void onMessageReceived(Object message) {
            if (message instanceof TextWebSocketFrame) {
                dispatchReceived(((TextWebSocketFrame) message).text());
            }
        }

    };

}
