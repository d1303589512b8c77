/*
 * Receives track metadata for one audio item and shows it on the podcast screen. It removes dialog
 * 3, takes title and description from the item and artist, album and year from the metadata. It
 * then refreshes the labels, marks track info as showing and opens dialog 2.
 */
package com.norneNix.almunchedhamoodalkhder;

final class PodcastTrackInfoDialogCallback implements TrackInfoCallback {
    final Podcast14431 podcast;
    final AudioItem item;

    PodcastTrackInfoDialogCallback(Podcast14431 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // Null metadata still opens the dialog, with blank strings for artist, album and year, so
        // the fields from a previous track never carry over.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // trackInfoShoutcast is always cleared, with or without metadata.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoLabels();
        this.podcast.showingTrackInfo = true;
        this.podcast.showRefreshAction();
        this.podcast.showDialog(2);
    }
}
