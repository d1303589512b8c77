package com.norneNix.almunchedhamoodalkhder;

/**
 * Same display as the track-info callback but with no track data: title and description from the
 * item, and artist, album, year and shoutcast fields blank.
 */
final class Podcast14439$17 implements Runnable {
    final Podcast14439 podcast;
    final AudioItem item;

    Podcast14439$17(Podcast14439 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        // Here the refresh action is shown before the fields are filled; the dialog opens last.
        this.podcast.showRefreshAction();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoLabels();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
