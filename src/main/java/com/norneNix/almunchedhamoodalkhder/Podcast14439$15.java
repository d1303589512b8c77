package com.norneNix.almunchedhamoodalkhder;

/**
 * Fetch listener for an audio item: a fetched result is handed to openTrackInfo, while only error
 * codes -3 and -1 record the message in lastBadHtml.
 */
final class Podcast14439$15 implements StreamInfoTask.FetchListener {
    final Podcast14439 podcast;
    final AudioItem item;

    Podcast14439$15(Podcast14439 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(DownloadResult results) {
        this.podcast.openTrackInfo(this.item, results);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // All other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.podcast.lastBadHtml = errorMessage;
        }
    }
}
