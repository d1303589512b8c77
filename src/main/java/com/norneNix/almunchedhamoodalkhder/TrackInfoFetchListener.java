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
	public final void onError(String html, int encoding) {
		// Only these two codes keep the page in lastBadHtml. Any other code leaves the previous
		// value unchanged.
		if (encoding == -3
				|| encoding == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
