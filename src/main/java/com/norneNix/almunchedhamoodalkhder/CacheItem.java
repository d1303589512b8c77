package com.norneNix.almunchedhamoodalkhder;

import android.content.Context;

/**
 * One entry of the audio cache map: the name of the downloaded file in the cache folder, the
 * entry's status, the saved play position, and whether the file is downloaded.
 */
public class CacheItem {
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The status of a cached episode: its download, and its play state when it was last shown.
     */
    public enum CacheStatus {
        NONE(0),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown for the status; NONE shows none.
         */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }
}
