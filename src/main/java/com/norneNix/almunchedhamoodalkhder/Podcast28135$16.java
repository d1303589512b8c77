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
		Podcast28135.access$4700(podcast);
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
		// Every trackInfo field is assigned before access$4500 and showDialog(2) run.
		Podcast28135.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast28135.access$4900(podcast);
		podcast.showDialog(2);
	}
}
