/*
 * Receives a stream info fetch for one audio item: a result goes to postTrackInfo, and for error
 * causes -3 and -1 the message is kept in lastBadHtml; other errors are dropped.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast28135$15 implements StreamInfoTask.FetchListener {
   
	final Podcast28135 podcast;
	final AudioItem item;
	Podcast28135$15(final Podcast28135 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onFetched(final DownloadResult result) {
		podcast.postTrackInfo(item, result);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCause) {
		if ((errorCause == -3) || (errorCause == -1)) {
			podcast.lastBadHtml = errorMessage;
		}
	}
}
