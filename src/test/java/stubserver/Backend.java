package stubserver;

import java.net.InetSocketAddress;
import java.net.Socket;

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
            socket.connect(new InetSocketAddress(HOST, port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
