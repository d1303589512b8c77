/*
 * Runnable that removes dialog 3 from podcast and shows a long toast saying track info could not
 * be fetched.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

final class Podcast14432ErrorToastTask implements Runnable
{
    final Podcast14432 podcast;

    Podcast14432ErrorToastTask(Podcast14432 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
