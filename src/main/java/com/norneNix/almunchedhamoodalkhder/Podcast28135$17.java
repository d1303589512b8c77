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
		Podcast28135.access$4700(podcast);
		Podcast28135.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast28135.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
