/*
 * Receives the result of a stream-info fetch for one audio item. On success it passes the item and
 * the download result to Podcast14433.openTrackInfo; on an error it only records the message.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast14433StreamInfoListener implements StreamInfoTask.FetchListener {
    final Podcast14433 podcast;
    final AudioItem item;

    Podcast14433StreamInfoListener(Podcast14433 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(DownloadResult downloadResult) {

        podcast.openTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String message, int httpStatus) {
        // Only statuses -3 and -1 store the message; other codes leave lastBadHtml
        // unchanged.
        if(httpStatus == -3 || httpStatus == -1) {
            podcast.lastBadHtml = message;
        }
    }
}
