/*
 * Relays a stream-info fetch for one AudioItem back to the podcast: a successful fetch opens the
 * item's track info, and a failed one may keep its message.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast14435$15 implements StreamInfoTask.FetchListener {
	final com.norneNix.almunchedhamoodalkhder.Podcast14435 podcast;
	final AudioItem item;

	Podcast14435$15(Podcast14435 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
 
	@Override
	public final void onFetched(DownloadResult downloadResult) {
		podcast.openTrackInfo(item, downloadResult);
	}
 
	@Override
	public final void onError(String message, int downloadResultStatus) {
		// Only statuses -3 and -1 store the message in lastBadHtml; any other error status is
		// ignored.
		if ((downloadResultStatus == -3) ||
			(downloadResultStatus == -1))
			podcast.lastBadHtml = message;
	}
}
