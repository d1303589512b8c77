package com.norneNix.almunchedhamoodalkhder;

/**
 * Same display as the track-info callback, but with no track info: only the title and path come
 * from item.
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

        Podcast14432.access$4700(podcast);
        // Unlike the callback, access$4900 runs here before the info fields are set.
        Podcast14432.access$4900(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoComment = "";
        podcast.infoPath = item.uri;

        Podcast14432.access$4500(podcast);

        podcast.showTrackInfo = true;
        podcast.showDialog(2);
    }
}
