/*
 * Takes download requests and cancels as started-service intents. A request becomes a
 * DownloadTask, which goes into tasks and runs on the DOWNLOADS executor; its progress broadcasts
 * go out from the background thread. When a task ends, onPostExecute or onCancelled runs on the
 * main thread and calls finish. finish sends the last broadcast, drops the task and stops the
 * service once tasks is empty. tasks is the only state shared between the start commands and the
 * finishing tasks.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads a file over HTTP to a path, one download at a time, and tells of it in local
 * broadcasts: DOWNLOADING when it starts, PROGRESS with the bytes so far and the total (0 when
 * unknown), then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras
 * back. The CANCEL action stops the downloads of its URI requested before it, running or queued.
 */
public class FileDownloader extends Service {
    /** One download at a time, on a thread of its own: the app's other background tasks go on meanwhile. */
    private static final Executor DOWNLOADS = Executors.newSingleThreadExecutor();

    /**
     * The only action onStartCommand checks; any other intent is treated as a download request.
     */
    public static final String ACTION_CANCEL = "com.norneNix.almunchedhamoodalkhder.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADING = "com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.norneNix.almunchedhamoodalkhder.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_TO_PATH = "com.norneNix.almunchedhamoodalkhder.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.norneNix.almunchedhamoodalkhder.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = "com.norneNix.almunchedhamoodalkhder.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.norneNix.almunchedhamoodalkhder.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norneNix.almunchedhamoodalkhder.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.norneNix.almunchedhamoodalkhder.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.norneNix.almunchedhamoodalkhder.extra.TOTAL_BYTES";

    /**
     * The downloads started and not yet finished. Only the main thread touches it.
     */
    private final List<DownloadTask> tasks = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A cancel without a timestamp gets Long.MAX_VALUE and so matches every download of
            // its URI.
            long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
            for (DownloadTask task : tasks) {
                // Only downloads requested at or before the cancel stop. For example, a download
                // stamped 1000 survives a cancel stamped 900.
                if (task.fromUri.equals(fromUri) && task.timestamp <= timestamp) {
                    // cancel(false) does not interrupt a running task; its read loop sees
                    // isCancelled between reads. A task still queued is never run, and AsyncTask
                    // still calls onCancelled, which reaches finish.
                    task.cancel(false);
                }
            }
            // With no task left the service stops at once; otherwise the last finish stops it.
            if (tasks.isEmpty()) {
                stopSelf();
            }
        } else {
            DownloadTask task = new DownloadTask(intent);
            tasks.add(task);
            // Tasks are added in request order and the single-thread executor runs them in that
            // order.
            task.executeOnExecutor(DOWNLOADS);
        }
        // The service is not restarted with these intents if the system kills it.
        return START_NOT_STICKY;
    }

    private void finish(DownloadTask task, String action, Intent extras) {
        // Passing the request lets the broadcast carry its extras back.
        AudioCacheService.sendResult(this, action, task.request, extras);
        // The task is removed before the empty check, so the last task to finish stops the
        // service.
        tasks.remove(task);
        if (tasks.isEmpty()) {
            stopSelf();
        }
    }

    /**
     * Writes to a ".part" file beside the path and renames it when complete, so a file at the
     * path is always whole. Without EXTRA_OVERWRITE a file already there is kept and counts as
     * downloaded. The result is null on success, else the error message.
     */
    private class DownloadTask extends AsyncTask<Void, Void, String> {
        final Intent request;
        final String fromUri;
        final long timestamp;

        DownloadTask(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A request without a timestamp gets 0, so any cancel of its URI stops it.
            timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Sent even when the file below already exists and nothing is fetched.
            AudioCacheService.sendResult(FileDownloader.this, ACTION_DOWNLOADING, request, null);
            File file = new File(request.getStringExtra(EXTRA_TO_PATH));
            // The file is kept and null comes back, which onPostExecute reports as DOWNLOADED.
            if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                return null;
            }
            // For example, "a.mp3" is written as "a.mp3.part".
            File part = new File(file.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // For example, a 404 becomes the error message "404 Not Found".
                    return connection.getResponseCode() + " " + connection.getResponseMessage();
                }
                String type = connection.getContentType();
                List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && unacceptable != null) {
                    for (String mimeType : unacceptable) {
                        // Matches by prefix, so "text/html; charset=utf-8" matches "text/html";
                        // the full type then becomes the error message.
                        if (type.startsWith(mimeType)) {
                            return type;
                        }
                    }
                }
                // getContentLength gives -1 when the length is unknown or does not fit in an int,
                // and that becomes the total 0.
                long total = Math.max(connection.getContentLength(), 0);
                long done = 0;
                // Starting at 0 lets the first chunk send progress at once, since uptime is
                // already past 500 ms.
                long lastSent = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked before each read, so a cancel takes effect after at
                    // most one more 8 KiB chunk.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // at most two progress broadcasts a second
                        if (SystemClock.uptimeMillis() - lastSent >= 500) {
                            sendProgress(done, total);
                            lastSent = SystemClock.uptimeMillis();
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The partial file is removed. The null result is not reported as DOWNLOADED,
                // because a cancelled AsyncTask calls onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    part.delete();
                    return null;
                }
                // A last broadcast is sent even inside the 500 ms window, so listeners see the
                // final byte count.
                sendProgress(done, total);
                if (!part.renameTo(file)) {
                    // A failed rename reports the target path as the error message.
                    return file.getPath();
                }
                return null;
            } catch (IOException e) {
                part.delete();
                // The message is the exception's toString, which holds its class name and message.
                return e.toString();
            } finally {
                if (connection != null) {
                    // Runs on every return path, including the early error returns.
                    connection.disconnect();
                }
            }
        }

        private void sendProgress(long done, long total) {
            Intent extras = new Intent();
            extras.putExtra(EXTRA_PROGRESS_BYTES, done);
            extras.putExtra(EXTRA_TOTAL_BYTES, total);
            AudioCacheService.sendResult(FileDownloader.this, ACTION_PROGRESS, request, extras);
        }

        @Override
        protected void onPostExecute(String error) {
            // null covers both an existing kept file and a completed download.
            if (error == null) {
                finish(this, ACTION_DOWNLOADED, null);
            } else {
                Intent extras = new Intent();
                extras.putExtra(EXTRA_ERROR_MESSAGE, error);
                finish(this, ACTION_ERROR, extras);
            }
        }

        @Override
        protected void onCancelled(String result) {
            // The result is ignored; every cancelled task is reported as CANCELLED, whatever it
            // had written.
            finish(this, ACTION_CANCELLED, null);
        }
    }
}
