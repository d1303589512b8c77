/*
 * Shows dialog 2 with track info taken only from the AudioItem: its title and description, with
 * artist, album, year and shoutcast fields left empty.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast14435$17 implements Runnable {
	final com.norneNix.almunchedhamoodalkhder.Podcast14435 podcast;
	final AudioItem item;

	Podcast14435$17(com.norneNix.almunchedhamoodalkhder.Podcast14435 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
 
	@Override
	public final void run() {
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.showRefreshAction();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoLabels();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
