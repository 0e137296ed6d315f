/*
 * Contract for a client connection: init sets the endpoint and timeouts, then connect, send and
 * disconnect report through a TransportObserver.
 */
package uk.co.evrato.enmasse.core.transport;

public interface Transport {

    public static String TAG = "Transport";

    public void init(final String host, final int port, final int connectTimeoutSeconds, final int idleTimeoutSeconds);

    public void connect(long reconnectDelayMillis, TransportObserver transportObserver);

    public void disconnect();

    public void sendTransportMessage(Object message);
}
