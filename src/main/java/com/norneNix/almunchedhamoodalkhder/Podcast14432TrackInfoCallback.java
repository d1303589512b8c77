/*
 * Fills podcast's track-info fields for item when track info arrives, then replaces dialog 3 with
 * dialog 2. Title and description always come from item. Artist, album and year come from
 * trackInfo, or are empty when it is null, and the shoutcast field is always cleared before the
 * labels are updated and the refresh animation starts.
 */
package com.norneNix.almunchedhamoodalkhder;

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

        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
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

        podcast.updateTrackInfoLabels();

        podcast.showingTrackInfo = true;
        podcast.startRefreshAnimation();
        podcast.showDialog(2);
    }
}
