/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

final class Podcast28134$18 implements Runnable {

    final Podcast28134 podcast;

    Podcast28134$18(Podcast28134 podcast2) {

        this.podcast = podcast2;
    }

    @Override
    public final void run() {

        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
