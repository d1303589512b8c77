package com.norneNix.almunchedhamoodalkhder;

/**
 * Fetch callback for the stream status of one item. A fetched result is handed to the
 * activity's track info dialog.
 */
final class Podcast21658StreamListener implements StreamInfoTask.FetchListener {

   final AudioItem item;
   final Podcast21658 activity;


   Podcast21658StreamListener(Podcast21658 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   public final void onFetched(DownloadResult result) {
      this.activity.openTrackInfo(this.item, result);
   }

   /**
    * Only these two codes store the message in lastBadHtml. Any other error is ignored.
    */
   public final void onError(String msg, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = msg;
      }

   }
}
