package com.norneNix.almunchedhamoodalkhder;

final class Podcast14436$17 implements Runnable {
    final Podcast14436 activity;
    final AudioItem audioItem;

    Podcast14436$17(final Podcast14436 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Fills the same fields as the track info callback but with no track data. Here updateControls
     * runs before showingTrackInfo is set.
     */
    @Override public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.showRefreshAction();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoLabels();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
