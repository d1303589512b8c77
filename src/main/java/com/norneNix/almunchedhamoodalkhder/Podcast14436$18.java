/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

final class Podcast14436$18 implements Runnable {
    final Podcast14436 activity;

    Podcast14436$18(final Podcast14436 activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
