package com.norneNix.almunchedhamoodalkhder;

import android.os.AsyncTask;

/**
 * What the track-info tasks (StreamInfoTask, MetadataTask, AssetInfoTask) share. A list screen
 * holds the running one while its progress dialog shows and cancels it when the dialog goes;
 * a task that runs to the end hands its result to its listener on the main thread.
 */
public abstract class PendingTask<Params> extends AsyncTask<Params, Void, DownloadResult>
    {
        private final MetadataListener listener;

        /** The looked-up uri when its status page proved bad, handed on with the result. */
        String badUri;

        PendingTask(MetadataListener listener)
            {
                this.listener = listener;
            }

        @Override
        protected void onPostExecute(DownloadResult result)
            {
                listener.onTaskCompleted(badUri, result);
            }
    }
