/*
 * A Runnable that removes dialog 3 from the given Podcast14433 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

final class Podcast14433ErrorRunnable implements Runnable {
    final Podcast14433 podcast;

    Podcast14433ErrorRunnable(Podcast14433 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
