/*
 * Drives the client side of the WebSocket handshake on one channel and relays channel events to a
 * TransportObserver. handlerAdded creates the handshake promise and channelActive sends the
 * upgrade request. The first message read completes the handshake and triggers onConnected, and
 * later messages are frames forwarded to the observer. When the channel closes, channelInactive
 * and then channelUnregistered report onDisconnected and onScheduleReconnect, in that order.
 */
package uk.co.evrato.enmasse.core.transport.websocket;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import uk.co.evrato.enmasse.core.transport.TransportObserver;
import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.enmasse.util.Misc;

public class WebsocketHandler extends SimpleChannelInboundHandler<Object> {
    private final WebSocketClientHandshaker handshaker;
    /**
     * Created in handlerAdded, so it exists before any other callback; it succeeds when the
     * handshake completes and fails on the first exception before that.
     */
    private ChannelPromise handshakePromise;
    private TransportObserver observer;

    public WebsocketHandler(WebSocketClientHandshaker handshaker, TransportObserver nettyClientObserver) {
        this.handshaker = handshaker;
        this.observer = nettyClientObserver;
    }

    public ChannelFuture handshakeFuture() {
        return handshakePromise;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        handshakePromise = ctx.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        if(observer != null) {
            observer.onDisconnected();
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        if(observer != null) {
            observer.onScheduleReconnect();
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        ELog.d(Websocket.TAG, "ws userEventTriggered");
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.ALL_IDLE) {
            // ALL_IDLE means no reads or writes for the configured period; closing here also leads
            // to the disconnect and reconnect callbacks.
            ctx.close();
            if(observer != null) {
                observer.onIdleTimeout();
            }
        }
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();

        if (!handshaker.isHandshakeComplete()) {
            // The first message must be the aggregated upgrade response; finishHandshake throws if
            // the server rejected the upgrade, and Netty routes that exception to exceptionCaught,
            // which fails the promise and closes the channel.
            handshaker.finishHandshake(ch, (FullHttpResponse) msg);
            handshakePromise.setSuccess();
            if(observer != null) {
                observer.onConnected();
            }
            return;
        }

        // Any further HTTP response after the handshake is treated as an error and ends up in
        // exceptionCaught.
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            throw new IllegalStateException("ws unexpected response=" + response);
        }

        WebSocketFrame frame = (WebSocketFrame) msg;
        ELog.d(Websocket.TAG, "ws onMessageReceived message=" + Misc.getDebugString(frame));
        if(observer != null) {
            // The frame is released after this method returns, so an observer that keeps it must
            // retain it.
            observer.onMessageReceived(frame);
        }
        if (frame instanceof PingWebSocketFrame) {
            // Pings are answered with an empty pong, and a close frame from the server closes the
            // channel, which ends any wait in sendTransportMessage.
            ch.writeAndFlush(new PongWebSocketFrame());
        } else if (frame instanceof CloseWebSocketFrame) {
            ch.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        ELog.d(Websocket.TAG, "ws exception=" + (e != null ? e.getMessage() : ""));
        e.printStackTrace();

        if (!handshakePromise.isDone()) {
            handshakePromise.setFailure(e);
        }
        ctx.close();
    }
}
