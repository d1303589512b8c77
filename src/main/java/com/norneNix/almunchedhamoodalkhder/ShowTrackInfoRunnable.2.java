package com.norneNix.almunchedhamoodalkhder;

final class ShowTrackInfoRunnable implements Runnable
{
    final Podcast28871 podcast;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast28871 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast28871.dismissLoadingState(podcast);

        // Unlike TrackInfoLoadedCallback, the dialog is prepared before the info fields are
        // filled. Only title and location carry values.
        Podcast28871.prepareTrackInfoDialog(podcast);
        

        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoGenre = "";
        podcast.infoComment = "";
        podcast.infoLocation = item.uri;

        Podcast28871.refreshTrackInfoViews(podcast);

        podcast.trackInfoShown = true;
        podcast.showDialog(2);
    }
    
}
