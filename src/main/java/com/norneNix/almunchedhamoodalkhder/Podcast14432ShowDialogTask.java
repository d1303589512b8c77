package com.norneNix.almunchedhamoodalkhder;

/**
 * Same display as the track-info callback, but with no track info: only the title and
 * description come from item.
 */
final class Podcast14432ShowDialogTask implements Runnable
{
    final Podcast14432 podcast;
    final AudioItem item;

    Podcast14432ShowDialogTask(Podcast14432 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);

        podcast.clearTrackInfo();
        // Unlike the callback, startRefreshAnimation runs here before the info fields are set.
        podcast.startRefreshAnimation();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.updateTrackInfoLabels();

        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
