/*
 * Lets tests wait for and call the stub back end on 127.0.0.1. await polls its two ports until
 * both take TCP connections. call sends one HTTPS request with OkHttp and returns the response
 * text.
 */
package stubserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The tests' handle on the stub back end, which Maven starts before the tests run.
 */
public final class Backend {

    public static final String HOST = "127.0.0.1";
    public static final String PROJECT_UUID = "a1b2c3d4-0000-4000-8000-000000000001";

    private Backend() {
    }

    /**
     * Waits until the back end's HTTPS and realtime ports accept connections.
     */
    public static void await() throws InterruptedException {
        // One deadline covers both ports, which are checked in order: 443 first, then 8090, within
        // 60 s in all.
        long deadline = System.currentTimeMillis() + 60000;
        for (int port : new int[]{443, 8090}) {
            while (!accepts(port)) {
                if (System.currentTimeMillis() > deadline)
                    throw new IllegalStateException("The stub back end is not running on port " + port);
                Thread.sleep(200);
            }
        }
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket()) {
            // Any failure, whether a refusal or the 500 ms timeout, counts as not accepting yet.
            socket.connect(new InetSocketAddress(HOST, port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls the stub back end as its operator would: GET without a body, POST with one; at a
     * path of its own host, or at a whole URL.
     */
    public static String call(String path, String body) throws IOException {
        Request.Builder request = new Request.Builder().url(path.startsWith("https://") ? path : "https://" + HOST + path);
        if (body != null)
            request.post(RequestBody.create(MediaType.parse("application/json"), body));
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // The body is returned whatever the status code, so an error answer comes back as text
            // rather than as an exception.
            return response.body().string();
        }
    }
}
