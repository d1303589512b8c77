package com.norneNix.almunchedhamoodalkhder;

/**
 * Fills the track info fields from the lookup result, then replaces dialog 3 with dialog 2.
 */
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
		Podcast14438.cancelTrackInfoRequest(this.podcast);
		this.podcast.infoTitle = this.audioItem.title;
		// A null result blanks artist, album and year so values from a previous track are not
		// shown.
		if (trackInfo != null) {
			this.podcast.infoArtist = trackInfo.artist;
			this.podcast.infoAlbum = trackInfo.album;
			this.podcast.infoYear = trackInfo.year;
		} else {
			this.podcast.infoArtist = "";
			this.podcast.infoAlbum = "";
			this.podcast.infoYear = "";
		}
		this.podcast.infoComment = "";
		this.podcast.infoLocation = this.audioItem.uri;
		Podcast14438.updateTrackInfoText(this.podcast);
		this.podcast.trackInfoChanged = true;
		Podcast14438.resetTrackInfoDialog(this.podcast);
		// Comes last, so the dialog is shown only after every info field and the text are updated.
		this.podcast.showDialog(2);
	}
}
