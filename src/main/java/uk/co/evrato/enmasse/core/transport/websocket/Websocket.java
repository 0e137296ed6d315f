/*
 * Runs a Netty WebSocket client to host:port at path /ws and reports its life cycle to a
 * TransportObserver. The endpoint, timeouts, event loop group, channel, handler and observer are
 * static, so all instances share them, and init must run before connect. connect either connects
 * at once or schedules doConnect, which builds a fresh bootstrap whose pipeline ends in a new
 * WebsocketHandler that performs the handshake. sendTransportMessage writes on the stored channel,
 * and disconnect closes that channel and shuts the group down.
 */
package uk.co.evrato.enmasse.core.transport.websocket;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker00;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker07;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker08;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker13;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.Future;

import java.net.URI;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import uk.co.evrato.enmasse.core.transport.Transport;
import uk.co.evrato.enmasse.core.transport.TransportObserver;
import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.enmasse.util.Misc;

public class Websocket implements Transport {

    private final static String PROTOCOL_WS = "ws";
    private final static String PROTOCOL_WSS = "wss";
    private final static String WEBSOCKET_PATH = "/ws";

    /**
     * Created lazily by getEventLoopGroup and nulled by disconnect; it runs both channel I/O and
     * delayed connects.
     */
    private static EventLoopGroup eventLoopGroup;
    /**
     * Set only after a successful connect; while it is null, sendTransportMessage drops frames
     * without telling the observer.
     */
    private static Channel channel;
    private static WebsocketHandler handler;
    private static TransportObserver observer;
    private static String host;
    private static int port;
    private static int connectionTimeoutSeconds;
    private static int inactivityTimeoutSeconds;

    /**
     * Per instance, holding the last delayed connect so that an immediate connect can cancel it.
     */
    private ScheduledFuture reconnectFuture;

    @Override
    public void init(String host, int port, int connectionTimeoutSeconds, int inactivityTimeoutSeconds) {
        Websocket.host = host;
        Websocket.port = port;
        Websocket.connectionTimeoutSeconds = connectionTimeoutSeconds;
        Websocket.inactivityTimeoutSeconds = inactivityTimeoutSeconds;
    }

    @Override
    public void connect(long reconnectDelayMillis, TransportObserver transportObserver) {
        Websocket.observer = transportObserver;
        // Zero connects on the calling thread; any other delay, e.g. 5000, runs doConnect on the
        // event loop group five seconds later, recreating the group if disconnect cleared it.
        if (reconnectDelayMillis == 0) {
            if (reconnectFuture != null) {
                // if we have a reconnect scheduled, cancel it
                reconnectFuture.cancel(true);
            }
            //we've been asked to do a reconnect immediately, so just do it!
            doConnect();
        } else {
            //schedule Runnable with delay of reconnectDelayMillis
            reconnectFuture = getEventLoopGroup().schedule(new Runnable() {
                @Override
                public void run() {
                    doConnect();
                }
            }, reconnectDelayMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void doConnect() {
        ELog.d(TAG, "ws connect host=" + host + " port=" + port + " connectionTimeout=" + connectionTimeoutSeconds + "s inactivityTimeout=" + inactivityTimeoutSeconds + "s");

        // Exceptions while building the bootstrap, such as a URISyntaxException from a malformed
        // host, are reported through onFailedToConnect like a failed connect.
        try {
            Bootstrap b = createBootstrap();
            b.connect().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    handleFuture(future);
                }

                public void handleFuture(ChannelFuture future) throws Exception {
                    if (future.isSuccess()) {
                        // Storing the channel is what enables sending, but onConnected only
                        // follows once the handler has finished the handshake, so a bare TCP
                        // connect is not reported as connected.
                        channel = future.channel();
                        handler.handshakeFuture();
                    } else {
                        if (observer != null) {
                            // A refused or timed-out connect reports the cause message, or an
                            // empty string when no cause is attached.
                            observer.onFailedToConnect(future.cause() != null ? future.cause().getMessage() : "");
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (observer != null) {
                observer.onFailedToConnect(e != null ? e.getMessage() : "");
            }
        }
    }

    @Override
    public void disconnect() {
        ELog.d(TAG, "ws disconnect");
        // Closing fires the handler's inactive and unregistered callbacks, so the observer also
        // gets onDisconnected and onScheduleReconnect from this call.
        if (channel != null) {
            channel.close();
            channel = null;
        }
        // A shut-down group cannot be reused, so it is nulled for getEventLoopGroup to replace.
        if (eventLoopGroup != null) {
            eventLoopGroup.shutdownGracefully();
            eventLoopGroup = null;
        }
    }

    @Override
    public void sendTransportMessage(final Object frame) {
        // Any object other than a WebSocketFrame fails with ClassCastException here, before
        // anything is written.
        ELog.d(TAG, "ws send message=" + Misc.getDebugString((WebSocketFrame) frame));
        if (channel != null) {
            // writeAndFlush releases the frame once written, so retain adds a reference that keeps
            // it readable in the listener, which passes it to the observer and releases it after a
            // successful write.
            channel.writeAndFlush(((WebSocketFrame) frame).retain()).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    handleFuture(future);
                }

                public void handleFuture(ChannelFuture future) throws Exception {
                    boolean success = future.isSuccess();
                    if (observer != null) {
                        if (success) {
                            observer.onMessageSent(frame);
                            ((WebSocketFrame) frame).release();
                        } else {
                            ELog.d(TAG, "ws failed to send message=" + Misc.getDebugString((WebSocketFrame) frame));
                            observer.onFailedToSendMessage(frame, future.cause() != null ? future.cause().getMessage() : "");
                        }
                    }
                }
            });
            // After a close frame the caller blocks until the channel closes, normally when the
            // handler receives the server's close frame; an interrupt ends the wait early.
            if (frame instanceof CloseWebSocketFrame) {
                try {
                    channel.closeFuture().sync();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Bootstrap createBootstrap() throws Exception {
        Bootstrap b = new Bootstrap();

        String protocol = PROTOCOL_WS;
        URI uri = new URI(protocol + "://" + host + ":" + port + WEBSOCKET_PATH);

        protocol = uri.getScheme();

        final boolean ssl = PROTOCOL_WSS.equalsIgnoreCase(protocol);
        final SslContext sslCtx;
        if (ssl) {
            sslCtx = SslContextBuilder.forClient().build();
        } else {
            sslCtx = null;
        }

        // Version 13, no subprotocol, extensions off and no extra headers; the short overload sets
        // a maximum frame payload of 196608 bytes.
        WebSocketClientHandshaker handshaker = HandshakerFactory.createHandshaker(uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders());
        // Stored statically so doConnect can reach it once the channel is up; it captures the
        // observer that is current at this moment.
        handler = new WebsocketHandler(handshaker, observer);

        ChannelInitializer initializer = new ChannelInitializer() {
            @Override
            protected void initChannel(Channel channel) throws Exception {
                initPipeline((SocketChannel) channel);
            }

            protected void initPipeline(SocketChannel ch) {
                ChannelPipeline p = ch.pipeline();
                if (sslCtx != null) {
                    p.addLast(sslCtx.newHandler(ch.alloc(), host, port));
                }

                // Order matters: the idle handler raises ALL_IDLE after inactivityTimeoutSeconds
                // with no reads or writes (zero disables it), the codec writes the upgrade request
                // and parses replies, and the aggregator joins a reply of up to 8192 content bytes
                // into the FullHttpResponse the handler expects first.
                p.addLast(new IdleStateHandler(0, 0, inactivityTimeoutSeconds), new HttpClientCodec(), new HttpObjectAggregator(8192), handler);
            }
        };

        // Seconds become milliseconds in int arithmetic, e.g. 10 gives 10000; values above 2147483
        // overflow.
        b.group(getEventLoopGroup()).channel(NioSocketChannel.class).remoteAddress(host, port).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeoutSeconds * 1000).handler(initializer);

        return b;
    }

    private EventLoopGroup getEventLoopGroup() {
        if (eventLoopGroup == null) {
            eventLoopGroup = new NioEventLoopGroup();
        }
        return eventLoopGroup;
    }

    static final class HandshakerFactory {

        public static WebSocketClientHandshaker createHandshaker(URI webSocketUrl, WebSocketVersion version, String subprotocol, boolean allowExtensions, HttpHeaders customHeaders) {
            return createHandshaker(webSocketUrl, version, subprotocol, allowExtensions, customHeaders, 196608);
        }

        /**
         * Versions other than 13, 8, 7 and 0, such as UNKNOWN, throw WebSocketHandshakeException;
         * version 0 takes no extensions flag.
         */
        public static WebSocketClientHandshaker createHandshaker(URI webSocketUrl, WebSocketVersion version, String subprotocol, boolean allowExtensions, HttpHeaders customHeaders, int maxFramePayloadLength) {
            if (version == WebSocketVersion.V13) {
                return new WebSocketClientHandshaker13(webSocketUrl, WebSocketVersion.V13, subprotocol, allowExtensions, customHeaders, maxFramePayloadLength);
            } else if (version == WebSocketVersion.V08) {
                return new WebSocketClientHandshaker08(webSocketUrl, WebSocketVersion.V08, subprotocol, allowExtensions, customHeaders, maxFramePayloadLength);
            } else if (version == WebSocketVersion.V07) {
                return new WebSocketClientHandshaker07(webSocketUrl, WebSocketVersion.V07, subprotocol, allowExtensions, customHeaders, maxFramePayloadLength);
            } else if (version == WebSocketVersion.V00) {
                return new WebSocketClientHandshaker00(webSocketUrl, WebSocketVersion.V00, subprotocol, customHeaders, maxFramePayloadLength);
            }
            throw new WebSocketHandshakeException("Protocol version " + version + " not supported.");
        }
    }
}
