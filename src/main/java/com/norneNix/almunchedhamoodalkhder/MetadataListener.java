package com.norneNix.almunchedhamoodalkhder;

/**
 * Gets what a track-info task looked up for the item of a list screen's dialog, on the main
 * thread: a stream's status (StreamInfoTask) or a file's tags (MetadataTask, AssetInfoTask), or
 * DownloadResult.empty() when nothing could be had. badUri is the looked-up uri when its status
 * page proved bad (asking again is no use, so the screen may keep it); otherwise null.
 */
public interface MetadataListener
    {
        void onTaskCompleted(String badUri, DownloadResult result);
    }
