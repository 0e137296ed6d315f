/*
 * Makes blocking HTTP calls through one shared OkHttpClient, sending JSON bodies and returning the
 * response body as a string. Each verb method builds a request and passes it to body, which runs
 * it, throws on an unsuccessful status and closes the response. httpPostExtra returns the status
 * code instead of throwing on it. Every call blocks the calling thread until the whole body has
 * been read.
 */
package co.evrato.mercury.tools;

import android.app.Activity;
import android.util.Pair;

import java.io.IOException;
import java.util.Observer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP calls with JSON bodies; callers run them off the main thread.
 */
public class HttpTools {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client serves all calls, so connections are pooled across requests.
     */
    private static final OkHttpClient client = new OkHttpClient();

    // region Public Methods
    public static String httpGet(String url) throws IOException {
        return body(new Request.Builder().url(url).get());
    }

    public static String httpPost(String url, String json) throws IOException {
        return body(new Request.Builder().url(url).post(RequestBody.create(JSON, json)));
    }

    public static String httpPut(String url, String json) throws IOException {
        return body(new Request.Builder().url(url).put(RequestBody.create(JSON, json)));
    }

    public static String httpDelete(String url, String json) throws IOException {
        return body(new Request.Builder().url(url).delete(RequestBody.create(JSON, json)));
    }

    public static String httpPostFile(String url, String json) throws IOException {
        // Sends exactly the same request as httpPost.
        return httpPost(url, json);
    }

    /**
     * Posts the JSON body and answers the status code with the response body, whatever the status.
     */
    public static Pair<Integer, String> httpPostExtra(String url, String json) throws IOException {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        // Try-with-resources closes the response, and with it the connection, even when reading
        // the body throws.
        try (Response response = client.newCall(request).execute()) {
            // A 404, for example, comes back as (404, body) rather than as an IOException.
            return new Pair<>(response.code(), response.body().string());
        }
    }

    /**
     * Downloads the file once into the cache and hands its path, or null, to the observer.
     */
    public static void downloadAndCache(Activity activity, String url, String fileExtension, Observer observer) {
        // Only delegates; the download and the caching are done by DownloadTools.
        DownloadTools.downloadAndCache(activity, url, fileExtension, observer);
    }
    // endregion

    // region Private Methods
    private static String body(Request.Builder builder) throws IOException {
        try (Response response = client.newCall(builder.build()).execute()) {
            // Any status outside 200–299 becomes an IOException that names the code and the URL,
            // so callers receive only successful bodies.
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " " + response.request().url());
            return response.body().string();
        }
    }
    // endregion
}
