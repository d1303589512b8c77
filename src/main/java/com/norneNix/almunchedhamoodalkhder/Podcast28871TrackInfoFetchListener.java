/*
 * Passes the result of a stream-info fetch for one AudioItem back to its Podcast28871: a result
 * opens that item's track info, and only error codes -3 and -1 store the error text in
 * lastBadHtml.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast28871TrackInfoFetchListener implements StreamInfoTask.FetchListener
{

    final Podcast28871 podcast;
    final AudioItem item;

    Podcast28871TrackInfoFetchListener(Podcast28871 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(DownloadResult result)
    {
        podcast.openTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String error, int errorCode)
    {
        if ((errorCode == -3) || (errorCode == -1))
        {
            podcast.lastBadHtml = error;
        }
            
    }
    
}
