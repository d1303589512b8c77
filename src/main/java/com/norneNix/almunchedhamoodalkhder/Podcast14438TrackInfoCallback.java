/*
 * Shows track info for one item in dialog 2 in the same way as the show-track task, but takes
 * artist, album and year from the received result. Title and description always come from the
 * item, and shoutcast is always blank.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast14438TrackInfoCallback implements TrackInfoCallback {
	final Podcast14438 podcast;
	final AudioItem audioItem;

    Podcast14438TrackInfoCallback(Podcast14438 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		this.podcast.clearTrackInfo();
		this.podcast.trackInfoTitle = this.audioItem.title;
		// A null result blanks the three fields instead of leaving values from an earlier lookup.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.audioItem.description;
		this.podcast.updateTrackInfoLabels();
		this.podcast.showingTrackInfo = true;
		this.podcast.showRefreshAction();
		this.podcast.showDialog(2);
	}
}
