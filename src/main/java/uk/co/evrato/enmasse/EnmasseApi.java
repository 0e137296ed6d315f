/*
 * Declares the client calls a caller uses: open a connection from a config URL, sign in, subscribe
 * to channels, send messages and close.
 */
package uk.co.evrato.enmasse;

import uk.co.evrato.enmasse.model.Message;

public interface EnmasseApi {

    void setCacheDir(String cacheDir);

    void open(String url, EnmasseObserver observer);

    long getServerTime();

    String getSessionId();

    void subscribe(String channel);

    void unsubscribe(String channel);

    void signIn(String username, long expires, String signedString);

    void send(Message message);

    void close();

}
