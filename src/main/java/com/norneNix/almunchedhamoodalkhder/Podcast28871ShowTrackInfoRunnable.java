/*
 * Fills Podcast28871's track info fields from one AudioItem and opens dialog 2, after closing
 * dialog 3 and clearing the old info.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast28871ShowTrackInfoRunnable implements Runnable
{
    final Podcast28871 podcast;
    final AudioItem item;

    Podcast28871ShowTrackInfoRunnable(Podcast28871 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed first here, as the error runnable also does.
        podcast.removeDialog(3);
        podcast.clearTrackInfo();

        // Unlike TrackInfoLoadedCallback, the dialog is prepared before the info fields are
        // filled. Only title and description carry values.
        podcast.showRefreshAction();
        

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // Runs only after all six fields are assigned, so the labels show this item's values;
        // showingTrackInfo is set before dialog 2 opens.
        podcast.updateTrackInfoLabels();

        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
    
}
