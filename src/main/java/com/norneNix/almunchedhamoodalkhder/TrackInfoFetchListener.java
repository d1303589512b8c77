/*
 * Passes a successful stream-info fetch for one item to the owner's openTrackInfo; on a BAD_URL or
 * NOT_STATUS_PAGE error it records the failing URI in lastBadHtml, and other error codes are
 * ignored.
 */
package com.norneNix.almunchedhamoodalkhder;

/**
 * Listener for an in-progress attempt to fetch track info for an AudioItem.
 */
final class TrackInfoFetchListener implements StreamInfoTask.FetchListener {
	final AudioItem item;
	final Podcast14434 owner;

	TrackInfoFetchListener(Podcast14434 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onFetched(DownloadResult result) {
		this.owner.openTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		if (code == StreamInfoTask.BAD_URL
				|| code == StreamInfoTask.NOT_STATUS_PAGE) {
			this.owner.lastBadHtml = uri;
		}
	}
}
