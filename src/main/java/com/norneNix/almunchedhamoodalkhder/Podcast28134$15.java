/*
 * Stream-info listener bound to one audio item. It passes a fetched result to
 * Podcast28134.showTrackInfo, and on error code -3 or -1 it keeps the response body in
 * lastBadHtml.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast28134$15 implements StreamInfoTask.FetchListener {

    final Podcast28134 podcast;

    final AudioItem val$audioItem;

    Podcast28134$15(Podcast28134 podcast2, AudioItem audioItem) {

        this.podcast = podcast2;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onFetched(DownloadResult trackInfo) {

        this.podcast.showTrackInfo(this.val$audioItem, trackInfo);
    }

    @Override
    public final void onError(String responseBody, int errorCode) {

        if (errorCode == -3 || errorCode == -1) {

            this.podcast.lastBadHtml = responseBody;
        }
    }
}
