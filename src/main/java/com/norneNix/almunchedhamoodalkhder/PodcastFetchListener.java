/*
 * Forwards a stream info fetch result for one audio item to the podcast screen. On certain failure
 * codes it records the failing URL in the podcast's lastBadHtml field.
 */
package com.norneNix.almunchedhamoodalkhder;

final class PodcastFetchListener implements StreamInfoTask.FetchListener {
    final Podcast14431 podcast;
    final AudioItem item;

    PodcastFetchListener(Podcast14431 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(DownloadResult result) {
        // The item captured at construction pairs the result with the track it was fetched for.
        this.podcast.openTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int result) {
        // Only codes -3 and -1 record the URL. Other codes leave lastBadHtml unchanged.
        if (result == -3 || result == -1) {
            podcast.lastBadHtml = url;
        }
    }
}
