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
        podcast.clearTrackInfo();

        podcast.trackInfoTitle = item.title;

        // Without track info the artist, album and year fields are blanked, not kept from a
        // previous track.
        if (trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // The views are refreshed before showingTrackInfo is set and before the dialog is prepared
        // and shown.
        podcast.updateTrackInfoLabels();

        podcast.showingTrackInfo = true;
        podcast.showRefreshAction();
        podcast.showDialog(2);
    }

}
