package com.norneNix.almunchedhamoodalkhder;

/**
 * Shows the info dialog without fetched info: only the title and URL come from the item, and every
 * other field is cleared.
 */
final class Podcast21658PrepareRunnable implements Runnable {

   final AudioItem item;
   final Podcast21658 activity;


   Podcast21658PrepareRunnable(Podcast21658 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   public final void run() {
      this.activity.removeDialog(3);
      Podcast21658.stopTrackInfoRequest(this.activity);
      // Here the dialog is prepared before the fields are set and the text is updated.
      Podcast21658.prepareTrackInfoDialog(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackUrl = this.item.uri;
      Podcast21658.updateTrackInfoText(this.activity);
      this.activity.trackInfoLoaded = true;
      this.activity.showDialog(2);
   }
}
