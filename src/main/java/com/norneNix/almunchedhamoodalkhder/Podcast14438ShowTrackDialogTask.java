/*
 * Fills the podcast's track-info fields and opens dialog 2 in a set order: first dialog 3 is
 * removed and old info is cleared, then the fields are set, then the labels are refreshed, and
 * only then is the dialog shown.
 */
package com.norneNix.almunchedhamoodalkhder;

/**
 * Shows dialog 2 with only the item's title and description. Every other info field is blanked.
 */
final class Podcast14438ShowTrackDialogTask implements Runnable {
    final Podcast14438 podcast;
    final AudioItem audioItem;

    Podcast14438ShowTrackDialogTask(Podcast14438 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }
	
    @Override
    public final void run() {
    	this.podcast.removeDialog(3);
		this.podcast.clearTrackInfo();
        this.podcast.showRefreshAction();
        this.podcast.trackInfoTitle = this.audioItem.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.description;
        // Must come after the fields are assigned and before showDialog, or the dialog shows stale
        // labels.
        this.podcast.updateTrackInfoLabels();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
