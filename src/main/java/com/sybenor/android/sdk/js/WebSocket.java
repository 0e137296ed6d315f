/*
 * Wraps one AsyncHttpClient websocket for the JS layer and forwards its open, message, close and
 * error events to a single SocketListener. setListener should come before open(), because events
 * that arrive with no listener are only logged. open() points the shared default client's SSL
 * middleware at the KeyPinStore's context and trust managers, then connects asynchronously. The
 * connect callback stores the socket and wires its string and closed callbacks. The connecting and
 * connected flags track progress, and the connected flag decides whether the library's closed
 * callback reports onClose.
 */
package com.sybenor.android.sdk.js;

import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.sybenor.android.sdk.TectonicSDK;
import com.sybenor.android.sdk.utils.KeyPinStore;

public class WebSocket {

    /**
     * Normal closure; the connection successfully completed whatever purpose for which it was created.
     */
    public static final int CLOSE_NORMAL = 1000;
    /**
     * The endpoint is "going away", such as a server going down, or a browser having navigated away from a page.
     */
    public static final int CLOSE_GOING_AWAY = 1001;
    /**
     * The endpoint is terminating the connection due to a protocol error.
     */
    public static final int CLOSE_PROTOCOL_ERROR = 1002;
    /**
     * That is sent when an endpoint receives data of a type it cannot accept.
     */
    public static final int CLOSE_UNSUPPORTED = 1003;
    /**
     * The close notification is missing a status code.
     */
    public static final int CLOSE_NO_STATUS = 1005;
    /**
     * The connection was closed abnormally, without a close notification.
     */
    public static final int CLOSE_ABNORMAL = 1006;

    /**
     * Receives every event; while null, events are logged as warnings and dropped.
     */
    private SocketListener listener;

    /**
     * Null until a connect succeeds, so send() may only be called after the listener has seen
     * onOpen.
     */
    private com.koushikdutta.async.http.WebSocket socket;
    private String TAG = "WebSocket";

    public static boolean SSL_OVERRIDE = false;

    /**
     * True from onOpen until close(), onClose or onError clears it; the closed callback reports
     * onClose only while this is true.
     */
    private boolean connected = false;
    /**
     * True from the start of open() until the connect callback runs, whether the connect succeeded
     * or failed.
     */
    private boolean connecting = false;
    private String url;
    private KeyPinStore keyPinStore;

    /**
     * Only stores the settings; nothing connects until open() is called.
     */
    public WebSocket(String url, KeyPinStore keyPinStore) {
        if (TectonicSDK.DEBUG) {
            Log.d(TAG, "Creating Websocket:" + this);
        }

        this.url = url;
        this.keyPinStore = keyPinStore;
    }

    void setListener(SocketListener listener) {
        if (TectonicSDK.DEBUG) {
            Log.d(TAG, "setListener:" + listener);
        }

        this.listener = listener;
    }

    boolean isConnected() {
        return connected;
    }

    boolean isConnecting() {
        return connecting;
    }

    public String getUrl() {
        return url;
    }

    void open() {
        connecting = true;

        // Only logged, and only in debug builds; a successful connect below overwrites the earlier
        // socket.
        if (socket != null) {
            if (TectonicSDK.DEBUG) {
                Log.e(TAG, "WTF IS THIS SOCKET NOT NULL????: " + socket);
            }
        }

        if (TectonicSDK.DEBUG) {
            Log.d(TAG, "creating new socket(url:" + url + "), socket: " + socket);
        }

        // getDefaultInstance returns one shared client, so the SSL context and trust managers set
        // here also apply to every other request made through that instance.
        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        client.getSSLSocketMiddleware().setSSLContext(keyPinStore.getContext());
        client.getSSLSocketMiddleware().setTrustManagers(keyPinStore.getTrustManagers());
        client.websocket(url, null, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, com.koushikdutta.async.http.WebSocket webSocket) {
                if (TectonicSDK.DEBUG) {
                    Log.d(TAG, "websocket completed open");
                }
                // Cleared before the error check, so a failed attempt leaves both connecting and
                // connected false and open() can be called again.
                connecting = false;

                if (ex != null) {
                    Log.e(TAG, "websocket.onCompleted error: " + ex.getMessage(), ex);
                    // A failed connect reaches the listener as onError with CLOSE_ABNORMAL and the
                    // exception's message, never as onClose.
                    onError(ex.getMessage(), CLOSE_ABNORMAL);
                } else {
                    socket = webSocket;
                    socket.setStringCallback(new com.koushikdutta.async.http.WebSocket.StringCallback() {
                        @Override
                        public void onStringAvailable(String message) {
                            onMessage(message);
                        }
                    });
                    // A connection that the server or the network ends is reported as closed;
                    // close() has told the listener already when it ended it.
                    socket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            if (connected) onClose();
                        }
                    });
                    if (TectonicSDK.DEBUG) {
                        Log.d(TAG, "created socket: " + socket);
                    }
                    // onOpen sets connected, which arms the closed callback above.
                    onOpen();
                }
            }
        });
    }

    /**
     * Clears connected before closing so the closed callback skips its onClose; the listener is
     * then told once, from here, even when socket is null or closing throws.
     */
    void close() {
        connected = false;
        try {
            if (socket != null) {
                socket.getSocket().close();
            }
        } catch (Exception e) {
            Log.w(TAG, "Error closing socket", e);
        }
        onClose();
    }

    /**
     * Sends values and objects serialized as a string.
     */
    void send(Object data) {
        // Any object is sent as its toString() text; a null argument throws NullPointerException
        // here.
        String s = data.toString();
        socket.send(s);
    }

    private void onOpen() {
        if (TectonicSDK.DEBUG) {
            Log.d(TAG, "onOpen()");
        }

        connected = true;
        if (listener != null) {
            listener.onOpen();
        } else {
            Log.w(TAG, "onOpen - no listener!");
        }
    }

    private void onClose() {
        if (TectonicSDK.DEBUG) {
            Log.d(TAG, "onClose()");
        }
        connected = false;
        if (listener != null) {
            listener.onClose();
        } else {
            Log.w(TAG, "onClose - no listener!");
        }
    }

    private void onMessage(String msg) {
        // Logs every message whether or not debug is on.
        Log.d(TAG, "onMessage(" + msg + ")");
        if (listener != null) {
            listener.onMessage(msg);
        } else {
            Log.w(TAG, "onMessage - no listener!");
        }
    }

    private void onError(String error, int code) {
        // Clearing connected stops a later closed callback from also reporting onClose.
        connected = false;
        if (listener != null) {
            listener.onError(error, code);
        } else {
            Log.w(TAG, "onError - no listener!");
        }
    }

    /**
     * onError's code is one of the CLOSE_ constants; within this class only CLOSE_ABNORMAL is
     * passed.
     */
    interface SocketListener {
        void onOpen();

        void onClose();

        void onMessage(String msg);

        void onError(String error, int code);
    }
}
