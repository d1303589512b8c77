package com.norneNix.almunchedhamoodalkhder;

/**
 * Fills the track info fields for one item and switches from dialog 3 to dialog 2.
 */
final class PodcastTrackInfoDialogCallback implements TrackInfoCallback {
    final Podcast14431 podcast;
    final AudioItem item;

    PodcastTrackInfoDialogCallback(Podcast14431 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it is not left showing under dialog 2.
        this.podcast.removeDialog(3);
        Podcast14431.access$4700(this.podcast);
        this.podcast.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackComment = trackInfo.comment;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackComment = "";
        }
        // trackDetails is always cleared, with or without metadata.
        this.podcast.trackDetails = "";
        this.podcast.trackPath = this.item.uri;
        Podcast14431.access$4500(this.podcast);
        this.podcast.showTrackInfo = true;
        Podcast14431.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
