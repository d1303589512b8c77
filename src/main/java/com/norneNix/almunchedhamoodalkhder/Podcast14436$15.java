/*
 * Handles a stream info fetch for one audio item. A result opens the activity's track info for
 * that item. An error's text is kept as lastBadHtml only for codes -3 and -1, and other codes are
 * ignored.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast14436$15 implements StreamInfoTask.FetchListener {
    final Podcast14436 activity;
    final AudioItem audioItem;

    Podcast14436$15(final Podcast14436 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override public final void onFetched(final DownloadResult downloadResult) {
        this.activity.openTrackInfo(this.audioItem, downloadResult);
    }

    @Override public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = s;
        }
    }
}
