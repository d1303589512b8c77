/*
 * Passes a stream-info fetch result for one audio item back to its Podcast14438: a successful
 * download goes to openTrackInfo along with that item, and errors reach the podcast only through
 * lastBadHtml.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast14438FetchListener implements StreamInfoTask.FetchListener {
	final Podcast14438 podcast;
	final AudioItem audioItem;

    Podcast14438FetchListener(Podcast14438 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onFetched(DownloadResult downloadResult) {
		this.podcast.openTrackInfo(this.audioItem, downloadResult);
	}

	@Override
	public final void onError(String error, int responseCode) {
		// Only codes -1 and -3 store the message in lastBadHtml. Any other code is dropped.
		switch (responseCode) {
			case -1: 
			case -3: 
				this.podcast.lastBadHtml = error;
				break;
			default:
				break;
		}
	}
}
