package com.norneNix.almunchedhamoodalkhder;

/**
 * Passes a fetch result for one item back to podcast through showTrackInfo.
 */
final class Podcast14432FetchListener implements StreamInfoTask.FetchListener
{
    final Podcast14432 podcast;
    final AudioItem item;

    Podcast14432FetchListener(Podcast14432 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(DownloadResult result)
    {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String msg, int responseCode)
    {
        // Only response codes -3 and -1 keep the message in lastBadHtml; messages with other
        // codes are dropped.
        if (responseCode == -3 || responseCode == -1)
            podcast.lastBadHtml = msg;
    }
}
