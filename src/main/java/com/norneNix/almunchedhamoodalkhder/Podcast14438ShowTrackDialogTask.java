package com.norneNix.almunchedhamoodalkhder;

/**
 * Shows dialog 2 with only the item's title and location. Every other info field is blanked.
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
		Podcast14438.cancelTrackInfoRequest(this.podcast);
        // Here the dialog is reset before the fields are filled, the reverse of
        // Podcast14438TrackInfoCallback.
        Podcast14438.resetTrackInfoDialog(this.podcast);
        this.podcast.infoTitle = this.audioItem.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoComment = "";
        this.podcast.infoLocation = this.audioItem.uri;
        Podcast14438.updateTrackInfoText(this.podcast);
        this.podcast.trackInfoChanged = true;
        this.podcast.showDialog(2);
    }
}
