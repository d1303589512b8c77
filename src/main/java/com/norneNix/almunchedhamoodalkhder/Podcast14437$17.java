package com.norneNix.almunchedhamoodalkhder;

final class Podcast14437$17 implements Runnable
{
	final AudioItem val$audioItem;
	final Podcast14437 this$0;

	Podcast14437$17(Podcast14437 podcast14437, AudioItem audioitem)
	{
		this$0 = podcast14437;
		val$audioItem = audioitem;
	}

	/**
	 * Opens the tag editor with only the title and description from the item; every other tag
	 * field is an empty string.
	 */
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.startRefreshing();
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = (new StringBuilder()).toString();
		this$0.trackInfoAlbum = (new StringBuilder()).toString();
		this$0.trackInfoYear = (new StringBuilder()).toString();
		this$0.trackInfoShoutcast = (new StringBuilder()).toString();
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.updateTrackInfoLabels();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
