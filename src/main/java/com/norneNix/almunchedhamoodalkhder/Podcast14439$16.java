package com.norneNix.almunchedhamoodalkhder;

final class Podcast14439$16 implements TrackInfoCallback {
    final Podcast14439 podcast;
    final AudioItem item;

    Podcast14439$16(Podcast14439 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackToPlay) {
        // Dialog 3 is removed before dialog 2 is shown. Every field is set first, because the
        // dialog reads them when shown.
        this.podcast.removeDialog(3);
        Podcast14439.access$4700(this.podcast);
        this.podcast.trackTitle = this.item.title;
        if (trackToPlay != null) {
            this.podcast.trackArtist = trackToPlay.artist;
            this.podcast.trackAlbum = trackToPlay.album;
            this.podcast.trackGenre = trackToPlay.genre;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackGenre = "";
        }
        this.podcast.trackComment = "";
        this.podcast.trackDescription = this.item.description;
        Podcast14439.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast14439.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
