/*
 * Runs on the podcast screen when track info cannot be obtained. It removes dialog 3 and shows an
 * error toast.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

final class PodcastTrackInfoErrorRunnable implements Runnable {
    final Podcast14431 podcast;

    PodcastTrackInfoErrorRunnable(Podcast14431 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
