/*
 * Downloads a file over HTTP into the app's external cache on a background worker and reports the
 * local path to an observer, reusing the file if it is already there. The cache name is the URL's
 * hash code plus the extension, so repeated calls for one URL find the same file. The observer
 * gets the path on success or on a cache hit, and null on failure, each time from the worker
 * thread rather than the caller's.
 */
package co.evrato.mercury.tools;

import android.app.Activity;

import co.evrato.mercury.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTools {
    private static final String TAG = DownloadTools.class.getSimpleName();

    /**
     * Wrapper that fixes the extension to ".mp4".
     */
    public static void downloadAndCacheMp4(final Activity activity, final String downloadUrl,
                                           final Observer observer) {
        downloadAndCache(activity, downloadUrl, ".mp4", observer);
    }

    public static void downloadAndCache(final Activity activity, final String downloadUrl,
                                        final String fileExtension, final Observer observer) {
        MLog.d(TAG, "downloadAndCacheMp4 downloadUrl=" + downloadUrl);
        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getExternalCacheDir returns null when external storage is unavailable; the
                    // exception that follows is caught below and reported as null. A URL whose
                    // hash code is 12345, with ".mp4", maps to "12345.mp4".
                    String filePath = activity.getExternalCacheDir().getPath() + File.separator +
                            downloadUrl.hashCode() + fileExtension;
                    File mp4File = new File(filePath);
                    // A hit skips the network and reports the path straight away.
                    if (mp4File.exists()) {
                        MLog.d(TAG, "downloadAndCacheMp4 " + filePath + " exists, no need to download");
                        observer.update(null, filePath);
                    } else {
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(downloadUrl)
                                .build();
                        Response response = client.newCall(request).execute();
                        // The whole body is read into memory before the file is made, so an error
                        // status or a broken download leaves no file that a later call takes as
                        // cached.
                        byte[] in;
                        try {
                            // A non-2xx status throws here, so it ends in the same null report as
                            // a network error. The finally block releases the response on both
                            // paths.
                            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                            in = response.body().bytes();
                        } finally {
                            response.close();
                        }
                        FileOutputStream out = new FileOutputStream(filePath);
                        try {
                            out.write(in);
                        } finally {
                            out.close();
                        }
                        MLog.d(TAG, "downloadAndCacheMp4 onSuccess");
                        observer.update(null, filePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                    MLog.d(TAG, "downloadAndCacheMp4 onError = " + msg);
                    observer.update(null, null);
                }
            }
        });
    }
}
