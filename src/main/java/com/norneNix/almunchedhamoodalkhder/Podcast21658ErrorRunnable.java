/*
 * Removes the activity's dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

final class Podcast21658ErrorRunnable implements Runnable {

   final Podcast21658 activity;


   Podcast21658ErrorRunnable(Podcast21658 activity) {
      this.activity = activity;
   }

   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
