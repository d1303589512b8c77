package com.norneNix.almunchedhamoodalkhder;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Podcast28871 podcast;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Podcast28871 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        Podcast28871.dismissLoadingState(podcast);

        podcast.infoTitle = item.title;

        // Without track info the artist, album and genre fields are blanked, not kept from a
        // previous track.
        if (trackInfo != null)
        {
            podcast.infoArtist = trackInfo.artist;
            podcast.infoAlbum = trackInfo.album;
            podcast.infoGenre = trackInfo.genre;
        }
        else
        {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoGenre = "";
        }

        podcast.infoComment = "";
        podcast.infoLocation = item.uri;

        // The views are refreshed before trackInfoShown is set and before the dialog is prepared
        // and shown.
        Podcast28871.refreshTrackInfoViews(podcast);

        podcast.trackInfoShown = true;
        Podcast28871.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }

}
