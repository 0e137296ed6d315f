package stubserver;

import com.google.gson.JsonObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

/**
 * The stub back end: one program, on loopback only, that serves every service the app calls.
 * HTTPS (port 443, certificate from -Dstub.keystore) answers the app config, the LViS project
 * data, the Tectonic config, JS core and geo check, the Twitter API's tweets and account, the
 * Instagram oEmbed answer, the VAST tags (recording them and the tracking calls), the content
 * tracker ({@link ContentTracker}), the leaderboard ({@link Leaderboard}), S3 ({@link S3}), the
 * vote registration's signing ({@link Registration}), the shop ({@link Shop}) and the other HTTP
 * services;
 * {@link EnmasseServer} speaks the Enmasse realtime protocol, and {@link TectonicService} the
 * voting service behind wss://.../tectonic/ws.
 * Its answers come from the files under the data folder (args[0], stubs/data by default) and
 * from what clients send.
 */
public class StubBackend {

    static final String HOST = "127.0.0.1";

    private final Path data;
    private final Show show;
    private final TectonicService tectonic;
    private final Shop shop;
    private final JsonObject twitter;
    private final JsonObject instagram;
    private final ContentTracker tracker = new ContentTracker();
    private final Leaderboard leaderboard = new Leaderboard();
    private final S3 s3 = new S3();
    private final Registration registration;
    private EnmasseServer enmasse;
    /** The VAST tags and tracking URLs called, in order. */
    private final List<String> tracked = new java.util.concurrent.CopyOnWriteArrayList<>();

    StubBackend(Path data) throws Exception {
        this.data = data;
        this.show = new Show(Json.read(data.resolve("show.json")));
        this.tectonic = new TectonicService(Json.read(data.resolve("tectonic/service.json")));
        this.shop = new Shop(Json.read(data.resolve("shop/products.json")));
        this.twitter = Json.read(data.resolve("twitter/tweets.json"));
        this.instagram = Json.read(data.resolve("instagram/posts.json"));
        this.registration = new Registration(Json.read(data.resolve("registration.json")));
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
        new StubBackend(data).start();
    }

    void start() throws Exception {
        EventLoopGroup group = new NioEventLoopGroup();
        JsonObject enmasseConfig = Json.read(data.resolve("www/config/enmasse.json"));
        int wsPort = enmasseConfig.getAsJsonArray("methods").get(0).getAsJsonObject().get("port").getAsInt();
        enmasse = new EnmasseServer(show, registration);
        enmasse.start(group, HOST, wsPort);

        final SslContext ssl = SslContextBuilder.forServer(keyManager()).build();
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(ssl.newHandler(ch.alloc()), new HttpServerCodec(),
                                new HttpObjectAggregator(1 << 20), new WebSocketServerProtocolHandler("/tectonic/ws"),
                                new HttpHandler(), tectonic.handler());
                    }
                }).bind(HOST, 443).sync();
        System.out.println("stub back end: https://" + HOST + ":443, enmasse ws://" + HOST + ":" + wsPort + "/ws");
    }

    private static KeyManagerFactory keyManager() throws Exception {
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub/keystore.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, password);
        return factory;
    }

    /**
     * Answers one HTTP request from the computed routes; null when none takes it.
     */
    String answer(String method, String host, QueryStringDecoder uri, String authorization, String body, String client) throws Exception {
        String path = uri.path();
        if (path.equals("/1.1/statuses/show.json")) {
            // An id with no tweet in twitter/tweets.json gives null, so the request falls through
            // to the www file lookup and then to a 404 with the body {"error":"not found"}, unlike
            // the Twitter API, which answers an unknown status with a 404 and its own errors
            // array.
            return tweet(Long.parseLong(uri.parameters().get("id").get(0)));
        }
        if (path.equals("/1.1/account/verify_credentials.json") && authorization != null) {
            // Only the oauth_token value is read from the Authorization header, and the signature,
            // nonce and timestamp are ignored, unlike the Twitter API, which checks the OAuth 1.0a
            // signature. A token that is not among the users gives null here and falls through to
            // the file lookup, where Twitter answers 401.
            String token = authorization.replaceAll(".*oauth_token=\"([^\"]*)\".*", "$1");
            JsonObject users = twitter.getAsJsonObject("users");
            return users.has(token) ? users.get(token).toString() : null;
        }
        if (path.startsWith("/vast/") || path.startsWith("/track/")) {
            tracked.add(uri.uri());
            if (path.startsWith("/track/"))
                return "";
        }
        if (path.equals("/stub/tracking")) {
            return new com.google.gson.Gson().toJson(tracked);
        }
        if (path.startsWith("/tracker/")) {
            List<String> ids = uri.parameters().get("ids");
            return tracker.answer(method, path.substring("/tracker/".length()).split("/"), ids != null ? ids.get(0) : null, body);
        }
        if (path.equals("/oembed/")) {
            String link = uri.parameters().get("url").get(0);
            return instagram.has(link) ? instagram.get(link).toString() : null;
        }
        if (path.equals("/products.json")) {
            return shop.products(Integer.parseInt(uri.parameters().get("page").get(0)));
        }
        if (path.equals("/checkouts.json") && method.equals("POST")) {
            return shop.createCheckout(host, body);
        }
        if (path.startsWith("/checkouts/")) {
            return shop.checkoutPage(path.substring("/checkouts/".length()));
        }
        if (path.startsWith("/stub/shop/pay/") && method.equals("POST")) {
            return shop.pay(path.substring("/stub/shop/pay/".length()));
        }
        if (path.startsWith("/geo/")) {
            return tectonic.inCountry(client, path.substring("/geo/".length())) ? "" : null;
        }
        if (path.equals("/stub/tectonic/state")) {
            return tectonic.state();
        }
        if (path.equals("/stub/tectonic/vars") && method.equals("POST")) {
            tectonic.change(Json.parse(body).getAsJsonObject());
            return tectonic.state();
        }
        if (path.startsWith("/stub/tectonic/accounts/") && method.equals("POST")) {
            tectonic.changeAccount(path.substring("/stub/tectonic/accounts/".length()), Json.parse(body).getAsJsonObject());
            return tectonic.state();
        }
        if (path.startsWith("/events/") && path.endsWith("/history.json")) {
            String[] parts = path.split("/");
            return show.history(parts[parts.length - 2]);
        }
        if (path.startsWith("/stub/events/") && path.endsWith("/play") && method.equals("POST")) {
            enmasse.play(path.split("/")[3], Json.parse(body).getAsJsonObject());
            return "{}";
        }
        if (path.equals("/stub/listings") && method.equals("POST")) {
            enmasse.list(Json.parse(body).getAsJsonObject());
            return show.listings().toString();
        }
        if (path.startsWith("/leaderboard/api/projects/")) {
            return leaderboard.answer(method, path.substring(path.indexOf("/leaderboards/overall/") + "/leaderboards/overall/".length()), body);
        }
        if (path.equals("/stub/drop-connections")) {
            List<String> seconds = uri.parameters().get("seconds");
            return "{\"dropped\":" + enmasse.dropAll(seconds != null ? 1000L * Integer.parseInt(seconds.get(0)) : 0) + "}";
        }
        return null;
    }

    /**
     * A file under data/www, as it is stored; null when there is none.
     */
    byte[] file(String method, String path) throws Exception {
        Path file = data.resolve("www").resolve(path.substring(1)).normalize();
        if (method.equals("GET") && file.startsWith(data.resolve("www")) && Files.isRegularFile(file)) {
            return Files.readAllBytes(file);
        }
        return null;
    }

    private String tweet(long id) {
        for (com.google.gson.JsonElement tweet : twitter.getAsJsonArray("tweets")) {
            if (tweet.getAsJsonObject().get("id").getAsLong() == id)
                return tweet.toString();
        }
        return null;
    }

    private class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            QueryStringDecoder uri = new QueryStringDecoder(request.uri());
            String path = uri.path();
            String client = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
            String host = request.headers().get(HttpHeaderNames.HOST, HOST).replaceAll(":443$", "");
            // The picture is served straight from the file of that id under data/www with status
            // 200, where the Graph API answers this path with a redirect to the image.
            if (host.equals("graph.facebook.com")) {
                // A user's profile picture, /[version/]<user id>/picture, is the stub's image of that id.
                path = path.replaceFirst("^.*/([^/]+)/picture$", "/img/$1.png");
            }
            if (host.endsWith(".amazonaws.com")) {
                ctx.writeAndFlush(s3.answer(host, request)).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            if (path.matches("/registration/[^/]+/sign") && request.method().name().equals("POST")) {
                JsonObject signed = registration.sign(Json.parse(request.content().toString(StandardCharsets.UTF_8))
                        .getAsJsonObject().get("ticket").getAsString());
                HttpResponseStatus status = signed.remove("error") != null ? HttpResponseStatus.BAD_REQUEST : HttpResponseStatus.OK;
                respond(ctx, status, signed.toString().getBytes(StandardCharsets.UTF_8), path);
                return;
            }
            String answer = answer(request.method().name(), host, uri, request.headers().get(HttpHeaderNames.AUTHORIZATION),
                    request.content().toString(StandardCharsets.UTF_8), client);
            byte[] bytes = answer != null ? answer.getBytes(StandardCharsets.UTF_8) : file(request.method().name(), path);
            if (bytes != null)
                respond(ctx, HttpResponseStatus.OK, bytes, path);
            else
                respond(ctx, HttpResponseStatus.NOT_FOUND, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), path);
        }

        private void respond(ChannelHandlerContext ctx, HttpResponseStatus status, byte[] bytes, String path) {
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(bytes));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, path.endsWith(".html") ? "text/html" : "application/json");
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
