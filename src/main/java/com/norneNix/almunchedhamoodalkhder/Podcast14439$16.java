package com.norneNix.almunchedhamoodalkhder;

/**
 * Fills the host's track-info fields for an item, shows the refresh action and opens dialog 2
 * after removing dialog 3.
 */
final class Podcast14439$16 implements TrackInfoCallback {
    final Podcast14439 podcast;
    final AudioItem item;

    Podcast14439$16(Podcast14439 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackToPlay) {
        this.podcast.removeDialog(3);
        // Cleared first so no field from a previous item survives; title and description always
        // come from the item.
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        if (trackToPlay != null) {
            this.podcast.trackInfoArtist = trackToPlay.artist;
            this.podcast.trackInfoAlbum = trackToPlay.album;
            this.podcast.trackInfoYear = trackToPlay.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Labels are updated only after every field is assigned.
        this.podcast.updateTrackInfoLabels();
        this.podcast.showingTrackInfo = true;
        this.podcast.showRefreshAction();
        this.podcast.showDialog(2);
    }
}
