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
    * album and genre, so values from an earlier track are not shown.
    */
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Closes the pending dialog and stops the request before the fields are filled.
      this.activity.removeDialog(3);
      Podcast21658.stopTrackInfoRequest(this.activity);
      this.activity.trackTitle = this.item.title;
      if(trackInfo != null) {
         this.activity.trackArtist = trackInfo.artist;
         this.activity.trackAlbum = trackInfo.album;
         this.activity.trackGenre = trackInfo.genre;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackGenre = "";
      }

      this.activity.trackComment = "";
      this.activity.trackUrl = this.item.uri;
      Podcast21658.updateTrackInfoText(this.activity);
      this.activity.trackInfoLoaded = true;
      Podcast21658.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
