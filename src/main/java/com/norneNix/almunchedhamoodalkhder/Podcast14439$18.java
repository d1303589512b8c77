package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Podcast14439$18 implements Runnable {
    final Podcast14439 podcast;

    Podcast14439$18(Podcast14439 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
