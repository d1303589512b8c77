/*
 * Fills the podcast's track-info fields for one AudioItem from a TrackInfo result, then updates
 * the labels and swaps dialog 3 for dialog 2.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast14435$16 implements TrackInfoCallback {
	final com.norneNix.almunchedhamoodalkhder.Podcast14435 podcast;
	final AudioItem item;

	Podcast14435$16(com.norneNix.almunchedhamoodalkhder.Podcast14435 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
 
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
			// With a null TrackInfo, artist, album and year are set empty, while title and
			// description still come from the item.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Labels are refreshed only after every field is set, so they show this item's values.
		podcast.updateTrackInfoLabels();
		podcast.showingTrackInfo = true;
		podcast.showRefreshAction();
		podcast.showDialog(2);
	}
}
