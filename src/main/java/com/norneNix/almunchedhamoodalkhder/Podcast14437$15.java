/*
 * Handles a stream info fetch for one audio item: a result shows its track info, and error codes
 * -3 or -1 store the message in lastBadHtml; other codes are ignored.
 */
package com.norneNix.almunchedhamoodalkhder;

final class Podcast14437$15 implements StreamInfoTask.FetchListener
{
	final AudioItem val$tagItem;
	final Podcast14437 this$0;

	Podcast14437$15(Podcast14437 podcast14437, AudioItem audioitem)
	{
		this$0 = podcast14437;
		val$tagItem = audioitem;
	}

	public final void onFetched(DownloadResult downloadresult)
	{
		this$0.showTrackInfo(val$tagItem, downloadresult);
	}

	public final void onError(String message, int errorCode)
	{
		if((errorCode == -3) || (errorCode == -1))
			this$0.lastBadHtml = message;
	}
}
