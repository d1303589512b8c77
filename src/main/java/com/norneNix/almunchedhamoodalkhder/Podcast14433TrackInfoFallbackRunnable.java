package com.norneNix.almunchedhamoodalkhder;

/**
 * Same field updates as Podcast14433TrackInfoListener with null track info, except that
 * access$4900 runs before the fields are set.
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
        Podcast14433.access$4700(podcast);
        Podcast14433.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoDescription = "";
        podcast.trackInfoComment = "";
        podcast.trackInfoCredit = item.uri;
        Podcast14433.access$4500(podcast);

        podcast.showTrackInfoButton = true;
        podcast.showDialog(2);
    }
}
