/*
 * Runs on the podcast screen to show a track info dialog for an item that has no metadata. It
 * removes dialog 3, clears the track info and blanks the artist, album, year and shoutcast fields.
 */
package com.norneNix.almunchedhamoodalkhder;

/**
 * Same dialog switch as PodcastTrackInfoDialogCallback, but with no metadata. Only title and
 * description are set.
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
        this.podcast.clearTrackInfo();
        this.podcast.showRefreshAction();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // Labels are refreshed only after every field is assigned, and before the dialog is shown,
        // so the dialog opens with the current text.
        this.podcast.updateTrackInfoLabels();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
