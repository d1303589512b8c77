/*
 * Shows track details for one item once its info arrives: it removes dialog 3, clears and refills
 * the trackInfo fields, using empty artist, album and year when info is null and always a blank
 * shoutcast field, then starts the refresh animation and shows dialog 2.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast28135$16 implements TrackInfoCallback {
   
	final Podcast28135 podcast;
	final AudioItem item;
	Podcast28135$16(final Podcast28135 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;

		if (info == null) {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		} else {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		}

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Every trackInfo field is assigned before updateTrackInfoLabels and showDialog(2) run.
		podcast.updateTrackInfoLabels();
		podcast.showingTrackInfo = true;
		podcast.startRefreshAnimation();
		podcast.showDialog(2);
	}
}
