/*
 * Receives track info for one audio item, copies it into the activity's track info fields,
 * refreshes the labels and shows dialog 2.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast14436$16 implements TrackInfoCallback {
    final Podcast14436 activity;
    final AudioItem audioItem;

    Podcast14436$16(final Podcast14436 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * A null trackInfo clears artist, album and year. The comment is always cleared, and title
     * and description always come from the audio item.
     */
    @Override public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the old info cleared before any field is set, so no value from a
        // previous track is left behind.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // The labels are refreshed only after every field is assigned, so dialog 2 opens showing
        // the new values.
        this.activity.updateTrackInfoLabels();
        this.activity.showingTrackInfo = true;
        this.activity.showRefreshAction();
        this.activity.showDialog(2);
    }
}
