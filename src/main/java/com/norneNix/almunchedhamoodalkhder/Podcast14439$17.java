package com.norneNix.almunchedhamoodalkhder;

final class Podcast14439$17 implements Runnable {
    final Podcast14439 podcast;
    final AudioItem item;

    Podcast14439$17(Podcast14439 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // With no track info, the title and description come from the item and every other field
        // is cleared.
        this.podcast.removeDialog(3);
        Podcast14439.access$4700(this.podcast);
        Podcast14439.access$4900(this.podcast);
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackGenre = "";
        this.podcast.trackComment = "";
        this.podcast.trackDescription = this.item.description;
        Podcast14439.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
