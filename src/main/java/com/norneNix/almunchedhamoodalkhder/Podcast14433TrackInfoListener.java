/*
 * A callback that fills Podcast14433's track-info fields for one audio item and opens dialog 2
 * after removing dialog 3. The title and description always come from the item. Artist, album and
 * year come from the TrackInfo when one is given and are otherwise empty strings, and the
 * shoutcast field is always cleared.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast14433TrackInfoListener
        implements TrackInfoCallback {
    final Podcast14433 podcast;
    final AudioItem item;

    Podcast14433TrackInfoListener( Podcast14433 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo) {
        podcast.removeDialog(3);

        podcast.clearTrackInfo();

        podcast.trackInfoTitle = item.title;

        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            // If the track info is not available then clear fields.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";

        podcast.trackInfoDescription = item.description;

        podcast.updateTrackInfoLabels();

        // Always show the button.
        podcast.showingTrackInfo = true;

        // The refresh action is shown after the fields are set and just before the dialog opens.
        podcast.showRefreshAction();

        podcast.showDialog(2);
    }
}
