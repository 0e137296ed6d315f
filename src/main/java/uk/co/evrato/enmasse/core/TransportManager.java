/*
 * Supplies the transport for each connection. One Websocket is built at construction, and every
 * getTransport call re-initialises and returns that same object. Each call picks a random host
 * from the config's websocket method and uses its port and the connect timeout. It sets the
 * heartbeat interval to the inactivity timeout plus 10, so an inactivity timeout of 30 gives 40.
 */
package uk.co.evrato.enmasse.core;

import java.util.Random;

import uk.co.evrato.enmasse.core.transport.Transport;
import uk.co.evrato.enmasse.core.transport.websocket.Websocket;
import uk.co.evrato.enmasse.model.Config;

public class TransportManager {

    private Transport transport;
    private Config config;

    public TransportManager(Config config) {
        this.config = config;
        createTransport();
    }

    private void createTransport() {
        transport = new Websocket();
    }

    public Transport getTransport() {
        int connectTimeout = config.getConnectTimeout();
        int heartbeatInterval = config.getInactivityTimeout() + 10;
        Config.ConfigMethod method = findMethod("websocket");
        String[] hosts = method.getHosts();
        String host = hosts[new Random().nextInt(hosts.length)];
        int port = method.getPort();
        transport.init(host, port, connectTimeout, heartbeatInterval);
        return transport;
    }

    private Config.ConfigMethod findMethod(String type) {
        for (Config.ConfigMethod method : config.getMethods()) {
            if (type.equals(method.getType())) {
                return method;
            }
        }
        return null;
    }

}
