/*
 * Track-info callback bound to one audio item. It removes dialog 3, clears the old info, and fills
 * the Podcast28134 fields: title and description come from the item, and artist, album and year
 * come from the result. The shoutcast field is set empty. It then refreshes the labels and shows
 * dialog 2.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast28134$16 implements TrackInfoCallback {

    final Podcast28134 podcast;

    final AudioItem val$audioItem;

    Podcast28134$16(Podcast28134 podcast2, AudioItem audioItem) {

        this.podcast = podcast2;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();

        this.podcast.trackInfoTitle = this.val$audioItem.title;

        // Display the track info if there's any to display.
        if (trackInfo != null) {

            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;

        } else {

            // A null result still shows the dialog, with these three fields blank.
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.val$audioItem.description;
        this.podcast.updateTrackInfoLabels();

        this.podcast.showingTrackInfo = true;
        this.podcast.startRefreshAnimation();
        this.podcast.showDialog(2);
    }
}
