/*
 * Sends tracking GETs on one shared background thread, so pings run one at a time in the order
 * they were queued.
 */
package co.evrato.itv.videoplayer.vast.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls a tracking URL, off the caller's thread; the answer is not read.
 */
public class HttpTools {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void httpGetURL(final String url) {
        // A null or blank URL is ignored and no work is queued.
        if (url == null || url.trim().isEmpty())
            return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url.trim()).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // Asking for the response code makes the request actually go out; the body is
                    // never read.
                    connection.getResponseCode();
                } catch (Exception e) {
                    // Failures are printed and dropped; the caller is never told.
                    e.printStackTrace();
                } finally {
                    // Disconnect runs even after a failure, which frees the connection.
                    if (connection != null)
                        connection.disconnect();
                }
            }
        });
    }
}
