package com.norneNix.almunchedhamoodalkhder;

/**
 * Shows the info dialog without fetched info: only the title and description come from the
 * item, and every other field is cleared.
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
      this.activity.clearTrackInfo();
      // Here the dialog is prepared before the fields are set and the text is updated.
      this.activity.showRefreshAction();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoLabels();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
