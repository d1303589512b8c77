package com.norneNix.almunchedhamoodalkhder;

/**
 * Same field updates as Podcast14433TrackInfoListener with null track info, except that
 * showRefreshAction runs before the fields are set.
 */
final class Podcast14433TrackInfoFallbackRunnable implements Runnable {
    final Podcast14433 podcast;
    final AudioItem item;

    Podcast14433TrackInfoFallbackRunnable(Podcast14433 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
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
