package com.norneNix.almunchedhamoodalkhder;

/**
 * Gets the tags looked up for one item, or null when there are none, and shows them in the
 * list screen's track-info dialog.
 */
public interface TrackInfoCallback
    {
        void onTrackInfo(TrackInfo trackInfo);
    }
