package com.norneNix.almunchedhamoodalkhder;

import android.widget.Toast;

final class Podcast28871TrackInfoErrorRunnable implements Runnable
{
    final Podcast28871 podcast;

    Podcast28871TrackInfoErrorRunnable(Podcast28871 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        // Leaves the info fields and showingTrackInfo untouched and only reports the failure.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
