package com.norneNix.almunchedhamoodalkhder;

/**
 * Fills the podcast's info fields for item, then swaps dialog 3 for dialog 2.
 */
final class Podcast14432TrackInfoCallback implements TrackInfoCallback
{
    final Podcast14432 podcast;
    final AudioItem item;

    Podcast14432TrackInfoCallback(Podcast14432 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);

        Podcast14432.access$4700(podcast);
        podcast.infoTitle = item.title;
        if (trackInfo != null)
        {
            podcast.infoArtist = trackInfo.artist;
            podcast.infoAlbum = trackInfo.album;
            podcast.infoYear = trackInfo.year;
        }
        else
        {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";
        }
        podcast.infoComment = "";
        podcast.infoPath = item.uri;

        // Runs after every info field is set, so it sees this item's values.
        Podcast14432.access$4500(podcast);

        podcast.showTrackInfo = true;
        Podcast14432.access$4900(podcast);
        podcast.showDialog(2);
    }
}
