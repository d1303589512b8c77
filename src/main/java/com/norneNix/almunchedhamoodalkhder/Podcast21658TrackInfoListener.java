package com.norneNix.almunchedhamoodalkhder;

final class Podcast21658TrackInfoListener implements TrackInfoCallback {

   final Podcast21658 activity;
   final AudioItem item;


   Podcast21658TrackInfoListener(Podcast21658 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Fills the activity's track fields, then shows the info dialog. A null result clears artist,
    * album and year, so values from an earlier track are not shown.
    */
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Closes the pending dialog and stops the request before the fields are filled.
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoLabels();
      this.activity.showingTrackInfo = true;
      this.activity.showRefreshAction();
      this.activity.showDialog(2);
   }
}
