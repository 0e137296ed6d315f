package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The Enmasse realtime service of the stub back end, on ws://host:port/ws. Each message is
 * "channel/klass/timestamp/body" (seconds); the server URL-encodes what it sends. It authenticates
 * each connection, answers subscriptions with the listings, polls and end of backlog ("eoc"),
 * plays each event's schedule (create, revoke, stop, reveal) to its subscribers once it is first
 * watched, and counts votes, answering each with the poll's breakdown ("fb").
 */
class EnmasseServer {

    private static final AttributeKey<String> SESSION = AttributeKey.valueOf("session");
    private static final AttributeKey<String> USER = AttributeKey.valueOf("user");
    private static final Set<Channel> connections = ConcurrentHashMap.newKeySet();

    private final Show show;
    private final Map<String, Set<Channel>> subscribers = new ConcurrentHashMap<>();
    private final Set<String> scheduled = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private final Registration registration;
    private ServerBootstrap bootstrap;
    private InetSocketAddress address;
    private Channel server;

    EnmasseServer(Show show, Registration registration) {
        this.show = show;
        this.registration = registration;
    }

    void start(EventLoopGroup group, String host, int port) throws InterruptedException {
        address = new InetSocketAddress(host, port);
        bootstrap = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler("/ws"), new Handler());
                    }
                });
        server = bootstrap.bind(address).sync().channel();
        scheduler.scheduleAtFixedRate(() -> {
            for (Channel channel : connections)
                send(channel, "ping", "ping", "");
        }, 15, 15, TimeUnit.SECONDS);
    }

    /**
     * Closes every connection, as a server restart would, and stops listening for the given
     * time, so that new connections are refused; answers how many were open.
     */
    synchronized int dropAll(long downMillis) throws InterruptedException {
        if (downMillis > 0 && server.isOpen()) {
            server.close().sync();
            scheduler.schedule(() -> {
                synchronized (this) {
                    server = bootstrap.bind(address).syncUninterruptibly().channel();
                }
            }, downMillis, TimeUnit.MILLISECONDS);
        }
        int count = connections.size();
        for (Channel channel : connections)
            channel.close();
        return count;
    }

    /**
     * An event's schedule plays once, from the first subscription to its live channel.
     */
    private void startSchedule(String eventId) {
        if (!scheduled.add(eventId))
            return;
        for (JsonElement item : show.schedule(eventId)) {
            final JsonObject action = item.getAsJsonObject();
            scheduler.schedule(() -> play(eventId, action), action.get("after").getAsLong(), TimeUnit.SECONDS);
        }
    }

    /**
     * Plays one action of a schedule now: create (or update), revoke, stop or reveal.
     */
    void play(String eventId, JsonObject action) {
        if (action.has("create")) {
            JsonObject element = action.getAsJsonObject("create");
            show.publish(eventId, element);
            broadcast("l-" + eventId, "create", element.toString());
            Show.Poll poll = show.poll(element.getAsJsonObject("data") != null
                    && element.getAsJsonObject("data").has("id") ? element.getAsJsonObject("data").get("id").getAsLong() : -1);
            if (poll != null)
                broadcast("p-" + eventId, "p", poll.announcement());
        } else if (action.has("revoke")) {
            long id = action.get("revoke").getAsLong();
            if (show.revoke(eventId, id))
                broadcast("l-" + eventId, "revoke", "{\"id\":" + id + ",\"sent_at\":" + Show.now() + "}");
        } else if (action.has("stop")) {
            Show.Poll poll = show.poll(action.get("stop").getAsLong());
            synchronized (poll) {
                poll.stopped = true;
            }
            long second = Show.now();
            broadcast("p-" + eventId, "stop", poll.id + "|" + second);
            // The final tally comes two seconds after the start of the stop's second: a client's
            // clock may place the stop up to a second late, and its queue ticks once a second.
            scheduler.schedule(() -> broadcast("p-" + eventId, "fb", poll.breakdown()),
                    (second + 2) * 1000 - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } else if (action.has("reveal")) {
            broadcast("p-" + eventId, "reveal", action.get("reveal").getAsLong() + "|" + action.get("winner").getAsInt() + "|" + Show.now());
        }
    }

    /**
     * Adds ({"add": event}) or removes ({"remove": id}) an event and sends the listings again.
     */
    void list(JsonObject action) {
        if (action.has("add"))
            show.addEvent(action.getAsJsonObject("add"));
        if (action.has("remove"))
            show.removeEvent(action.get("remove").getAsString());
        broadcast("l-" + show.projectUuid(), "listings", show.listings().toString());
    }

    private void broadcast(String channelId, String klass, String body) {
        for (Channel channel : subscribers.getOrDefault(channelId, Set.of()))
            send(channel, channelId, klass, body);
    }

    private static void send(Channel channel, String channelId, String klass, String body) {
        try {
            String text = channelId + "/" + klass + "/" + Show.now() + "/" + body;
            channel.writeAndFlush(new TextWebSocketFrame(URLEncoder.encode(text, "UTF-8")));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void subscribe(Channel channel, String channelId) {
        subscribers.computeIfAbsent(channelId, c -> ConcurrentHashMap.newKeySet()).add(channel);
        if (channelId.equals("l-" + show.projectUuid())) {
            send(channel, channelId, "listings", show.listings().toString());
        } else if (channelId.startsWith("l-") && show.eventIds().contains(channelId.substring(2))) {
            startSchedule(channelId.substring(2));
        } else if (channelId.startsWith("p-") && show.eventIds().contains(channelId.substring(2))) {
            for (Show.Poll poll : show.polls(channelId.substring(2))) {
                send(channel, channelId, "p", poll.announcement());
                if (!poll.voters.isEmpty())
                    send(channel, channelId, "fb", poll.breakdown());
            }
        }
        send(channel, channelId, "eoc", "");
    }

    /**
     * A vote counts on its poll's own channel, and on a poll for validated users only from a
     * signed-in user.
     */
    private void vote(Channel channel, String channelId, String body) {
        String[] fields = body.split("\\|");
        Show.Poll poll = show.poll(Long.parseLong(fields[0]));
        if (poll == null || !channelId.equals("p-" + poll.eventId) || (poll.requiresValidatedUser() && channel.attr(USER).get() == null))
            return;
        String[] pairs = fields.length > 1 ? fields[1].split(":") : new String[0];
        int[] options = new int[pairs.length / 2];
        int[] counts = new int[pairs.length / 2];
        for (int i = 0; i < options.length; i++) {
            options[i] = Integer.parseInt(pairs[2 * i]);
            counts[i] = Integer.parseInt(pairs[2 * i + 1]);
        }
        if (poll.vote(channel.attr(SESSION).get(), options, counts))
            broadcast("p-" + poll.eventId, "fb", poll.breakdown());
    }

    private class Handler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
            if (event instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                final Channel channel = ctx.channel();
                connections.add(channel);
                // Sent a moment after the handshake, so that it never shares a read with the
                // handshake's answer, which a client may not yet decode as frames.
                channel.eventLoop().schedule(() -> send(channel, "a-" + channel.id().asShortText(), "auth",
                        UUID.randomUUID() + "|1"), 100, TimeUnit.MILLISECONDS);
            }
            super.userEventTriggered(ctx, event);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            connections.remove(ctx.channel());
            for (Set<Channel> channels : subscribers.values())
                channels.remove(ctx.channel());
            super.channelInactive(ctx);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) throws Exception {
            String[] parts = frame.text().split("/", 4);
            if (parts.length < 3)
                return;
            String channelId = parts[0];
            String body = parts.length > 3 ? parts[3] : "";
            switch (parts[1]) {
                case "authr":
                    ctx.channel().attr(SESSION).set(body.split("\\|")[0]);
                    send(ctx.channel(), channelId, "authok", "");
                    break;
                case "sub":
                    subscribe(ctx.channel(), channelId);
                    break;
                case "unsub":
                    Set<Channel> channels = subscribers.get(channelId);
                    if (channels != null)
                        channels.remove(ctx.channel());
                    break;
                case "v":
                    vote(ctx.channel(), channelId, body);
                    break;
                case "user":
                    String[] user = body.split("\\|");
                    if (user.length == 3 && registration.verify(user[0], Long.parseLong(user[1]), user[2]))
                        ctx.channel().attr(USER).set(user[0]);
                    break;
                default:
                    break;
            }
        }
    }
}
