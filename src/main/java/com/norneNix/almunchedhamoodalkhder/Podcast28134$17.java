/*
 * Runnable bound to one audio item that removes dialog 3 and shows dialog 2 with only the item's
 * title and description, leaving artist, album, year and shoutcast blank. Unlike Podcast28134$16,
 * it starts the refresh animation before filling the fields.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast28134$17 implements Runnable {

    final Podcast28134 podcast;

    final AudioItem val$audioItem;

    Podcast28134$17(Podcast28134 podcast2, AudioItem audioItem) {

        this.podcast = podcast2;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {

        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.startRefreshAnimation();
        this.podcast.trackInfoTitle = this.val$audioItem.title;

        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.val$audioItem.description;
        this.podcast.updateTrackInfoLabels();

        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
