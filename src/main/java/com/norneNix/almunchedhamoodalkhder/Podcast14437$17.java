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
	 * Opens the tag editor with only the title and URL from the item; every other tag field is an
	 * empty string.
	 */
	public final void run()
	{
		this$0.removeDialog(3);
		Podcast14437.access$4700(this$0);
		Podcast14437.access$4900(this$0);
		this$0.tagTitle = val$audioItem.title;
		this$0.tagArtist = (new StringBuilder()).toString();
		this$0.tagAlbum = (new StringBuilder()).toString();
		this$0.tagGenre = (new StringBuilder()).toString();
		this$0.tagComment = (new StringBuilder()).toString();
		this$0.tagUrl = val$audioItem.uri;
		Podcast14437.access$4500(this$0);
		this$0.editingTags = true;
		this$0.showDialog(2);
	}
}
