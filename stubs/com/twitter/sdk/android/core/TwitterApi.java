package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Twitter Kit stand-in's REST calls to api.twitter.com (v1.1 JSON), answered on the main thread.
 */
public final class TwitterApi {

    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static final OkHttpClient http = new OkHttpClient();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private TwitterApi() {
    }

    public static <T> void get(final String path, final String token, final Class<T> type, final Callback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Request.Builder request = new Request.Builder().url("https://api.twitter.com/1.1/" + path);
                // Twitter Kit signs each request with OAuth 1.0a; this stub sends only the token,
                // unsigned, or no header when it is null.
                if (token != null)
                    request.header("Authorization", "OAuth oauth_token=\"" + token + "\"");
                try (Response response = http.newCall(request.build()).execute()) {
                    if (!response.isSuccessful())
                        throw new TwitterException("HTTP " + response.code() + " for " + path);
                    final T data = GSON.fromJson(response.body().string(), type);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(new Result<>(data));
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.failure(e instanceof TwitterException ? (TwitterException) e : new TwitterException(String.valueOf(e)));
                        }
                    });
                }
            }
        });
    }
}
