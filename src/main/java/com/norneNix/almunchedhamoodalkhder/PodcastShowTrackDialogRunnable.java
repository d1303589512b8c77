package com.norneNix.almunchedhamoodalkhder;

/**
 * Same dialog switch as PodcastTrackInfoDialogCallback, but with no metadata. Only title and path
 * are set.
 */
final class PodcastShowTrackDialogRunnable implements Runnable {
    final Podcast14431 podcast;
    final AudioItem item;

    PodcastShowTrackDialogRunnable(Podcast14431 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast14431.access$4700(this.podcast);
        Podcast14431.access$4900(this.podcast);
        this.podcast.trackTitle = this.item.title;
        // Blanked so fields from a previously shown track do not carry over.
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackComment = "";
        this.podcast.trackDetails = "";
        this.podcast.trackPath = this.item.uri;
        Podcast14431.access$4500(this.podcast);
        this.podcast.showTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
