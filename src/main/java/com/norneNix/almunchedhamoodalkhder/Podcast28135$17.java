/*
 * Shows the track details dialog for one item without fetched info: it removes dialog 3, clears
 * the fields, takes title and description from the item, blanks the rest, refreshes labels and
 * shows dialog 2.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast28135$17 implements java.lang.Runnable {
   
	final Podcast28135 podcast;
	final AudioItem item;
	Podcast28135$17(final Podcast28135 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.startRefreshAnimation();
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
