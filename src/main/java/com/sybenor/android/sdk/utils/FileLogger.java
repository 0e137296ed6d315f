/*
 * Buffers timestamped log lines in memory, appends them to aws.log in the app's files directory on
 * background threads, and on request rotates that file into a timestamped copy and uploads the
 * copy to S3 with Cognito credentials. logMessage queues a line and starts a flush thread unless a
 * rotation is under way. logFlush runs a flush and then the rotation-and-upload on one thread.
 * flushToFileBlocking and copyToS3 lock the same instance, so appends and the copy-delete-recreate
 * step run one at a time. A copy is deleted only after its transfer reports COMPLETED.
 */
package com.sybenor.android.sdk.utils;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.sybenor.android.sdk.TectonicSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

public class FileLogger {

    private static String TAG = "FileLogger";
    private static final boolean DEBUG = TectonicSDK.DEBUG;
    /**
     * Filled by callers of logMessage and drained by flush threads; each add and remove is
     * synchronized by the Vector itself.
     */
    private Vector<String> queuedLogMessages = new Vector<>();
    private File logFile;
    /**
     * The most recent rotated copy; each rotation reassigns it.
     */
    File tmpFile;
    /**
     * True only during the copy-delete-recreate step; while set, logMessage leaves its line queued
     * for a later flush.
     */
    private boolean logRotationInProgress = false;
    private Context appContext;

    public FileLogger(Context ctx) {

        appContext = ctx.getApplicationContext();
        File filesDir = appContext.getFilesDir();
        logFile = new File(filesDir + "/aws.log");
        // Only logs; the file is created by the first append in flushToFileBlocking, since
        // FileWriter in append mode creates a missing file.
        if (!logFile.exists()) {
            if (DEBUG) Log.v(TAG, "creating log file: " + logFile);
        }
    }

    public void logMessage(String msg) {

        if (DEBUG) Log.v(TAG, "logMessage: " + msg);

        Date date = new Date();
        // Timestamps have second resolution in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String shortdate = simpleDateFormat.format(date);
        queuedLogMessages.add(shortdate + ": " + msg);

        // A line skipped here is written by the next logMessage or logFlush that reaches
        // flushToFileBlocking.
        if (!logRotationInProgress) {
            // Each call starts a new thread; those threads wait on the instance lock, and one that
            // finds the queue empty only logs.
            flushToFile();
        }
    }

    public void logFlush() {
        // flush to file, then upload
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                flushToFileBlocking();
                copyToS3();
            }
        });

        t.start();
    }

    private void flushToFile() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                flushToFileBlocking();
            }
        });

        t.start();
    }

    // Synchronized with the rotation in copyToS3, so writers append in turn and never between the
    // copy and the new file.
    private synchronized void flushToFileBlocking() {

        FileWriter fw = null;
        // This size only picks the branch; the loop below drains until empty, so lines added while
        // writing are written too.
        int numQueuedMesages = queuedLogMessages.size();
        if (numQueuedMesages != 0) {
            if (DEBUG) Log.v(TAG, "writing to log file: ");
            // Debug listing only; it removes nothing.
            for (int i = 0; i < queuedLogMessages.size(); i++) {
                String lm = queuedLogMessages.get(i);
                if (DEBUG) Log.v(TAG, "[" + i + "]: " + lm);
            }
            try {

                fw = new FileWriter(logFile, /* append= */true);
                while (queuedLogMessages.size() > 0) {
                    // Oldest line first, each preceded by a newline, so the file begins with an
                    // empty line and has no trailing newline; lines not yet removed when a write
                    // fails stay queued for the next flush.
                    fw.write("\n" + queuedLogMessages.remove(0));
                }

            } catch (Exception e) {
                Log.w(TAG, "Failed to write log to disk: " + e.getMessage(), e);
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to close FileWriter: " + e.getMessage(), e);
                    }
                }
            }
        } else {
            if (DEBUG) Log.v(TAG, "queuedLogMessages is empty");
        }

    }

    /**
     * Two phases: rotate the log into tmpFile, then start an asynchronous upload of it. A failed
     * rotation returns before any upload.
     */
    private synchronized void copyToS3() {

        try {
            // The flag only stops logMessage from starting flush threads; a flush already started
            // waits on this method's lock.
            logRotationInProgress = true;
            // copy log file
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
            // The copy sits next to the log and is named like log-yyyy-MM-dd_HH-mm-ss-SSS.txt, with
            // no colons in the name.
            tmpFile = new File(logFile.getParent() + "/log-" + simpleDateFormat.format(date) + ".txt");
            // Throws when aws.log does not exist yet, for example before the first flush, and the
            // catch below then ends the call without uploading.
            copy(logFile, tmpFile);

            // clear log file
            boolean deleted = logFile.delete();
            if (!deleted) {
                throw new Exception("Unable to delete log file");
            }

            boolean created = logFile.createNewFile();
            if (!created) {
                // if we can't create it, then restore the backup copy
                copy(tmpFile, logFile);
                throw new Exception("Unable to create new log file");
            }

            if (DEBUG) {
                Log.d(TAG, "Log file cleared.");
            }
        } catch (Exception e) {
            // The flag is cleared by the finally block as well, since finally runs after this
            // return.
            logRotationInProgress = false;
            Log.e(TAG, e.getMessage(), e);
            return;
        } finally {
            logRotationInProgress = false;
        }


        try {

            // The service ID becomes the first part of the object key.
            final int serviceID = TectonicSDK.getServiceID(appContext);

            // Initialize the Amazon Cognito credentials provider
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    appContext,
                    "eu-west-1:00000000-0000-0000-0000-000000000000", // Identity Pool ID
                    Regions.EU_WEST_1 // Region
            );

            AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);
            TransferUtility transferUtility = new TransferUtility(s3, appContext);

            if (DEBUG) Log.v(TAG, "uploading file: " + tmpFile);

            // Keys look like "42/<random UUID>.txt" for service ID 42, so each upload gets its own
            // object.
            TransferObserver observer = transferUtility.upload(
                    "uploads-wlapp-logs",     /* The bucket to upload to */
                    serviceID + "/" + createUUID() + ".txt",    /* The key for the uploaded object */
                    tmpFile        /* The file where the data to upload exists */
            );

            // The listener answers later, when a next flush may have set tmpFile to its own copy.
            final File uploaded = tmpFile;
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state == TransferState.COMPLETED) {
                        if (DEBUG) Log.i(TAG, "upload complete, deleting tmp file: " + uploaded);
                        // Only COMPLETED deletes the copy; other states are logged and leave the
                        // file in place.
                        boolean deleted = uploaded.delete();
                        if (!deleted && DEBUG) {
                            Log.w(TAG, "unable to delete file: " + uploaded);
                        }
                        if (DEBUG) Log.i(TAG, "Done.");
                    } else {
                        if (DEBUG) Log.d(TAG, "upload state changed: " + state);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Computed in float, so 1536 of 4096 bytes gives 37.5, truncated to 37; a zero
                    // total raises no exception.
                    int percentage = (int) (bytesCurrent * 100.0F / bytesTotal);
                    if (DEBUG) Log.v(TAG, "upload progress: " + percentage + "%");
                }

                @Override
                public void onError(int id, Exception ex) {
                    // Upload errors are only logged; the copy remains in the files directory.
                    Log.w(TAG, "Error uploading log: " + ex.getMessage(), ex);
                }

            });
        } catch (Exception e) {
            // Setup failures such as reading the service ID or building the client are logged, and
            // the rotated copy stays on disk.
            Log.e(TAG, e.getMessage(), e);
        }

    }

    private String createUUID() {

        return UUID.randomUUID().toString();
    }

    /**
     * Validates both paths, then streams src into dst in 4096-byte chunks; an existing dst is
     * overwritten from the start.
     */
    private static void copy(File src, File dst) throws IOException {

        if (DEBUG) Log.v(TAG, "copy(from:" + src + ", to:" + dst + ")");
        FileInputStream in = null;
        FileOutputStream out = null;

        // Check to ensure that the source is valid...
        if (!src.exists()) {
            throw new IOException("FileCopy: no such source file: " + src);
        }
        if (!src.isFile()) {
            throw new IOException("FileCopy: can't copy directory: " + src);
        }
        if (!src.canRead()) {
            throw new IOException("FileCopy: source file is unreadable: " + src);
        }

        // If the destination is a directory, use the source file name...
        if (dst.isDirectory()) {
            // A directory destination receives a file of the same name as the source.
            dst = new File(dst, src.getName());
        }
        // If the destination exists, make sure it is a writable file...
        if (dst.exists()) {
            if (!dst.canWrite()) {
                throw new IOException("FileCopy: destination file is unwriteable: " + dst);
            }
        } else {
            // If the destination doesn't exist, make sure the directory exists...
            String parentDir = dst.getParent();
            if (parentDir == null) {
                throw new IOException("FileCopy: No parent found");
            }
            File dir = new File(parentDir);
            if (!dir.exists()) {
                // The mkdirs result is not used; the exists() check that follows decides.
                dir.mkdirs();
                if (!dir.exists()) {
                    throw new IOException("FileCopy: destination directory doesn't exist and couldn't be created: " + parentDir);
                }
            }
            if (dir.isFile()) {
                throw new IOException("FileCopy: destination is not a directory: " + parentDir);
            }
            if (!dir.canWrite()) {
                throw new IOException("FileCopy: destination directory is unwriteable: " + parentDir);
            }
        }

        // If we've gotten this far, then everything is okay; we can
        // copy the file.
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            byte[] buf = new byte[4096];
            int len;
            // read returns -1 at end of stream; any other count, including a short read, is
            // written as is.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "Error closing from FileInputStream: " + e.getMessage(), e);
                }
            }
            if (out != null) {
                try {
                    out.close();

                } catch (IOException e) {
                    Log.w(TAG, "Error closing to FileInputStream: " + e.getMessage(), e);
                }
            }
        }

    }


}
