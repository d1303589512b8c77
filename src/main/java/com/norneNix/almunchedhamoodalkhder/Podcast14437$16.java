package com.norneNix.almunchedhamoodalkhder;

final class Podcast14437$16 implements TrackInfoCallback
{
	final Podcast14437 this$0;
	final AudioItem val$audioItem;

	Podcast14437$16(Podcast14437 podcast14437, AudioItem audioitem)
	{
		this$0 = podcast14437;
		val$audioItem = audioitem;
	}

	/**
	 * Closes dialog 3, fills the tag fields from the item and its track info, then opens dialog 2
	 * for editing.
	 */
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Podcast14437.access$4700(this$0);
		this$0.tagTitle = val$audioItem.title;
		if(trackinfo != null)
		{
			this$0.tagArtist = trackinfo.artist;
			this$0.tagAlbum = trackinfo.album;
			this$0.tagGenre = trackinfo.genre;
		} else
		{
			// With no track info, artist, album and genre become empty strings rather than null.
			this$0.tagArtist = (new StringBuilder()).toString();
			this$0.tagAlbum = (new StringBuilder()).toString();
			this$0.tagGenre = (new StringBuilder()).toString();
		}
		this$0.tagComment = (new StringBuilder()).toString();
		this$0.tagUrl = val$audioItem.uri;
		Podcast14437.access$4500(this$0);
		this$0.editingTags = true;
		Podcast14437.access$4900(this$0);
		this$0.showDialog(2);
	}
}
