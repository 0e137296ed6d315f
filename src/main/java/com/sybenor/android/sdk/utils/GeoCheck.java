/*
 * Blocks SDK work unless a given URL answers: check() returns normally when the URL is blank or a
 * HEAD request gets 200. Every other outcome, such as a malformed URL, a timeout or any other
 * status, becomes a TectonicException with code GEO_BLOCKED.
 */
package com.sybenor.android.sdk.utils;

import android.util.Log;

import com.sybenor.android.sdk.TectonicException;
import com.sybenor.android.sdk.TectonicSDK;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pings the supplied url with a HEAD request and fails unless the response code is 200.
 */
public class GeoCheck {

    private static boolean DEBUG = TectonicSDK.DEBUG;
    private static final String TAG = "GeoCheck";

    public static void check(String urlStr) throws TectonicException {

        // isBlank also treats null and the text "null" as blank, so those skip the request.
        if (GenUtils.isBlank(urlStr)) {
            // no need to do checking if nothing to check against
            return;
        }

        int response = 0;
        HttpURLConnection urlConnection = null;

        try {

            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Each limit is 10 seconds, one for connecting and one for reading.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(10000 /* milliseconds */);
            urlConnection.setRequestMethod("HEAD");
            urlConnection.connect();
            response = urlConnection.getResponseCode();
            if (DEBUG) {
                Log.v(TAG, "The response is: " + response);
            }

            // Only 200 passes; other success codes such as 204 fail as well.
            if (response != HttpURLConnection.HTTP_OK) {
                throw new Exception("GeoCheck failed, response: " + response);
            }
        } catch (Exception e) {

            // Also wraps the exception thrown just above, so callers see only TectonicException;
            // for a bad status, its cause holds the response code.
            throw new TectonicException(TAG + " failed", e, TectonicException.GEO_BLOCKED);

        } finally {
            if (urlConnection != null) {
                // Runs on every path, including after a failed connect.
                urlConnection.disconnect();
            }
        }

    }

}
