package com.norneNix.almunchedhamoodalkhder;

/**
 * Runnable to show the track info dialog with only the basic information about a track
 * (its title and description).
 */
final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Podcast14434 owner;

	ShowTrackInfoRunnable(Podcast14434 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Clearing first stops fields from an earlier track showing through.
		this.owner.clearTrackInfo();
		this.owner.showRefreshAction();
		this.owner.trackInfoTitle = this.item.title;
		// Only the title and description are known here, so the fetched fields are blanked.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Runs after every field is set, so the labels show this item.
		this.owner.updateTrackInfoLabels();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
    }
}
