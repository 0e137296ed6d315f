/*
 * Runs ConfigLoader against a local HTTP server that serves one valid and one truncated config,
 * and records which of the two callbacks fires and with what. Each load blocks until a callback
 * runs or ten seconds pass.
 */
package co.evrato.mercury.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    private HttpServer server;
    private Config loaded;
    private String failure;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; load() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/good.json", "{\"lvis\":{\"projects\":[{\"name\":\"Show\",\"uuid\":\"u1\",\"host\":\"127.0.0.1\"}]}}");
        // The body stops inside the projects array, so parsing must fail rather than give an empty
        // list.
        serve("/broken.json", "{\"lvis\":{\"projects\":[");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void aGoodConfigGivesItsProjects() throws Exception {
        load("/good.json");
        assertNull(failure);
        assertEquals(1, loaded.lvis.projects.size());
        assertEquals("u1", loaded.lvis.projects.get(0).uuid);
        assertEquals("127.0.0.1", loaded.lvis.projects.get(0).host);
    }

    @Test
    public void aBrokenOrMissingConfigFails() throws Exception {
        load("/broken.json");
        assertNull(loaded);
        assertNotNull(failure);

        // The failure from the broken file is cleared so the next assertion checks only the
        // unserved path; loaded is still null from the first load.
        failure = null;
        load("/missing.json");
        assertNull(loaded);
        assertNotNull(failure);
    }

    private void load(String path) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        ConfigLoader.loadConfig("http://127.0.0.1:" + server.getAddress().getPort() + path, new ConfigLoader.Callback() {
            @Override
            public void onConfigLoaded(Config config) {
                loaded = config;
                done.countDown();
            }

            @Override
            public void onFailedToLoadConfig(String reason) {
                failure = reason;
                done.countDown();
            }
        });
        // On a timeout neither field is set, and the test then fails on the null checks instead of
        // hanging.
        done.await(10, TimeUnit.SECONDS);
    }

    private void serve(String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length, then the exchange is closed to
            // end the response.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
