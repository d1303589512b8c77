package com.norneNix.almunchedhamoodalkhder;

/**
 * Listener to notify the app when loading of track info is complete; shows
 * the track info dialog with the loaded details.
 */
final class TrackInfoLoadListener implements TrackInfoCallback {
	final AudioItem item;
	final Podcast14434 owner;

	TrackInfoLoadListener(Podcast14434 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Clearing first stops fields from a previous track showing through.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (result != null) {
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoLabels();
		// Set before showDialog so the dialog code sees track info as showing.
		this.owner.showingTrackInfo = true;
		this.owner.showRefreshAction();
		this.owner.showDialog(2);
    }
}
